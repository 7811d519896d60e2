// Stand-in for the registration SDK's Registrator: the licence server always refuses, so the game
// is never registered; the suite check compares the MIDlet-1 attribute; starts are counted in RMS.
package Reg;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Registrator {
    private int starts;

    public Registrator(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore("Reg", true);
            byte[] count;
            if (store.getNumRecords() == 0) {
                count = "1".getBytes();
                store.addRecord(count, 0, count.length);
            } else {
                count = String.valueOf(Integer.parseInt(new String(store.getRecord(1))) + 1).getBytes();
                store.setRecord(1, count, 0, count.length);
            }
            starts = Integer.parseInt(new String(count));
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // "" when the suite's MIDlet-1 attribute is one of infos, else a warning.
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] infos) {
        String suite = midlet.getAppProperty("MIDlet-1");
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].equals(suite)) {
                return "";
            }
        }
        return "This MIDlet suite is not the registered one: " + suite;
    }

    public int getDemoModeElapsed() {
        return starts;
    }

    public boolean isRegistered() {
        return false;
    }
}
