package beldetia.license;

public class LicenseThread extends Thread {
}
