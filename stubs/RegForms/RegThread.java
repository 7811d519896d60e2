// Stand-in for the registration SDK's RegThread: it asks the licence server, which always refuses.
package RegForms;

import Reg.Registrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
    private Registrator registrator;

    public RegThread(MIDlet midlet, Registrator registrator) {
        this.registrator = registrator;
    }

    public void run() {
        if (!registrator.isRegistered()) {
            System.out.println("RegThread: the licence server refused, the game runs in demo mode");
        }
    }
}
