public class ZDPlatformUtility {
    public static void main(String[] args) {
    }
}
