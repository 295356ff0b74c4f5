/**
 * Entry point that passes its command-line arguments straight to PrintClient's main method.
 */
public class ZDPlatformUtility {
    public static void main(String[] args) {
        com.pelvivo.PrintClient.main(args);
    }
}
