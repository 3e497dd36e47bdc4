package de.solnotor.bpc.core.auth.jaas.inubit.response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML feed the remote identity server answers the list and lookup actions with. Each entry
 * holds one user, group, role or right, e.g.
 * <pre>
 * &lt;feed&gt;
 *   &lt;entry&gt;&lt;user&gt;&lt;name&gt;alice&lt;/name&gt;&lt;firstName&gt;Alice&lt;/firstName&gt;&lt;lastName&gt;Smith&lt;/lastName&gt;&lt;email&gt;alice@example.com&lt;/email&gt;&lt;/user&gt;&lt;/entry&gt;
 *   &lt;entry&gt;&lt;group&gt;&lt;name&gt;sales&lt;/name&gt;&lt;/group&gt;&lt;/entry&gt;
 * &lt;/feed&gt;
 * </pre>
 */
@XmlRootElement(name = "feed")
@XmlAccessorType(XmlAccessType.FIELD)
public class InubitFeed {

    /**
     * JAXB may leave this null when the feed has no entry elements; check before looping.
     */
    @XmlElement(name = "entry")
    public List<Entry> entries;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        /**
         * Each entry holds one of these four; the others stay null.
         */
        public User user;
        public Group group;
        public Role role;
        public Right right;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User {
        /**
         * With field access, elements are bound by field name, so renaming a field changes the
         * element it reads.
         */
        public String name;
        public String firstName;
        public String lastName;
        public String email;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Group {
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Role {
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Right {
        public String name;
    }
}
