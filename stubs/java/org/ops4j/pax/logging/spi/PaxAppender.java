// Stand-in for the interface of the same name in pax-logging-api (OPS4J Pax Logging), which Karaf's
// org.apache.karaf.log.core.LogService names in its signatures. The real jar cannot go on the class
// path: it carries its own copies of log4j-api, commons-logging and the OSGi log service.
package org.ops4j.pax.logging.spi;

public interface PaxAppender {

    void doAppend(PaxLoggingEvent event);
}
