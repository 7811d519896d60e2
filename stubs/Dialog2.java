// Stand-in for the premium-SMS billing SDK (Dialog2): no message is ever sent, so nothing is paid.

public class Dialog2 {
    public static void prepare() {
    }

    public static void send(String text, String number, int type) {
        System.out.println("Dialog2: SMS billing is not available here, not paid");
    }
}
