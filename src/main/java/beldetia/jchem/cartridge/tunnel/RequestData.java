package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.tunnel.codec.ValueObject;

/**
 * DAO basic class for (POJO-like) cohesive data pushed as arguments to the server.
 */
public class RequestData implements ValueObject {

    /**
     * Public and unset by default, so each request must fill it in before it is sent.
     */
    public UserInfo userInfo;

}
