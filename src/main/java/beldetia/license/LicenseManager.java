package beldetia.license;

public class LicenseManager {
}
