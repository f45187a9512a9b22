package beldetia.jchem.cartridge.tunnel;

/**
 * User data containing only the typical Oracle user-related information, i.e. name, password. Host and instance name.
 */
public class ExUserInfo extends UserInfo {
    private String hostName;
    private String instanceName;


    /**
     * Host and instance name are stored as given, with no null or format check.
     */
    public ExUserInfo(String userName, String password, String hostName, String instanceName) {
        super(userName, password);
        this.hostName = hostName;
        this.instanceName = instanceName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
