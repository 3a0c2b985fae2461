/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.domain.info;

/**
 * An instance that hosts a state store: its host, port and context path.
 */
public class HostStoreInfo {

    private String host;
    private int port;
    private String ctxp;

    public HostStoreInfo() {
    }

    public HostStoreInfo(String host, int port, String ctxp) {
        this.host = host;
        this.port = port;
        this.ctxp = ctxp;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCtxp() {
        return ctxp;
    }

    public void setCtxp(String ctxp) {
        this.ctxp = ctxp;
    }
}
