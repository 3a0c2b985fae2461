/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.domain.change;

import java.util.Date;

/**
 * Who made a change, and when.
 */
public class Change {

    private String user;
    private Date date;

    public Change() {
    }

    public Change(String user, Date date) {
        this.user = user;
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
