package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.session.ClientSessionManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.utils.FormUtils;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.AbstractHTTPDestination;

/**
 * Gets the user session of a CXF request from the {@link ClientSessionManager}. The request CXF
 * hands on does not see the fields of a form body (CXF reads the body itself), so the body of a
 * form post is read here, kept for the endpoint's form parameters, and its fields are added to
 * the request the identity provider reads the sign-in fields from.
 */
final class MessageUserSessions {

    private MessageUserSessions() {
    }

    /**
     * @return the user session of the request, or null
     */
    static UserSession requestUserSession(BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker, Message message) throws Exception {
        HttpServletRequest request = (HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST);
        HttpServletResponse response = (HttpServletResponse) message.get(AbstractHTTPDestination.HTTP_RESPONSE);
        // Null when the message did not come over the servlet transport; there is then no session
        // to find.
        if (request == null) return null;
        // The cast requires the tracked service to be this implementation class, whose
        // requestUserSession takes the request and the response.
        ClientSessionManagerImpl clientSessionManager = (ClientSessionManagerImpl) clientSessionManagerTracker.getService();
        return clientSessionManager.requestUserSession(withFormFields(request, message), response);
    }

    private static HttpServletRequest withFormFields(HttpServletRequest request, Message message) throws IOException {
        InputStream body = message.getContent(InputStream.class);
        // Only form posts are read; any other body is left untouched for the endpoint.
        if (body == null || !FormUtils.isFormPostRequest(message)) return request;
        byte[] bytes = body.readAllBytes();
        // The stream is consumed now, so it is replaced with the same bytes; otherwise the
        // endpoint's form parameters would be empty. A later call for the same message reads this
        // copy again.
        message.setContent(InputStream.class, new ByteArrayInputStream(bytes));

        MediaType mediaType = JAXRSUtils.toMediaType((String) message.get(Message.CONTENT_TYPE));
        String charsetName = mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
        // The charset comes from the Content-Type parameter, and UTF-8 is used when it is absent.
        // An unknown charset name throws, which the callers turn into no session.
        Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(bytes, charset).split("&")) {
            // Skips empty pieces, such as those from "a=1&&b=2" or an empty body.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            // A name without '=' gets the empty value. '+' decodes to a space, and a malformed '%'
            // escape throws.
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            // With a repeated name the first value wins: "u=a&u=b" gives "a".
            fields.putIfAbsent(name, value);
        }
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                // A body field wins over a query parameter of the same name. Only getParameter is
                // overridden; the other parameter methods still see just the original request.
                String value = fields.get(name);
                return value != null ? value : super.getParameter(name);
            }
        };
    }
}
