/* Part of the host stand-in: reads a JSON request body into a Map; no body gives null. */
package host;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

@Provider
@Consumes(MediaType.WILDCARD)
public class MapReader implements MessageBodyReader<Map> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Map.class.isAssignableFrom(type);
    }

    @Override
    public Map readFrom(Class<Map> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> headers, InputStream entityStream) throws java.io.IOException {
        String body = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? null : new JSONObject(body).toMap();
    }
}
