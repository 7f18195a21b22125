/*
 * Base of the request classes in this package; JAXB writes the inherited header and user elements
 * before the subclass's own fields.
 */
package obvatia.ws.taxhu.types;

/**
 * Common part of all requests: header and user block.
 */
public class BasicRequestType {

    private BasicHeaderType header;
    private UserHeaderType user;

    public BasicRequestType() {
    }

    public BasicHeaderType getHeader() {
        return header;
    }

    public void setHeader(BasicHeaderType header) {
        this.header = header;
    }

    public UserHeaderType getUser() {
        return user;
    }

    public void setUser(UserHeaderType user) {
        this.user = user;
    }
}
