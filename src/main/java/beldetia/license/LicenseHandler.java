package beldetia.license;

public class LicenseHandler {
}
