/* Part of the host stand-in: turns API and framework errors into a status code and a JSON error. */
package host;

import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

public class ExceptionMappers {

    static Response error(int status, Object code, String message) {
        JSONObject error = new JSONObject().put("error_code", code == null ? JSONObject.NULL : code).put("error_description", message == null ? JSONObject.NULL : message);
        return Response.status(status).entity(error).type(MediaType.APPLICATION_JSON).build();
    }

    @Provider
    public static class ApiExceptionMapper implements ExceptionMapper<APIException> {
        @Override
        public Response toResponse(APIException e) {
            return error(e.getHttpStatus().getStatusCode(), e.getErrorCode(), e.getMessage());
        }
    }

    @Provider
    public static class SyMExceptionMapper implements ExceptionMapper<SyMException> {
        @Override
        public Response toResponse(SyMException e) {
            return error(500, e.getErrorCode(), e.getMessage());
        }
    }

    @Provider
    public static class EmsApiExceptionMapper implements ExceptionMapper<com.me.ems.framework.common.api.utils.APIException> {
        @Override
        public Response toResponse(com.me.ems.framework.common.api.utils.APIException e) {
            return error(e.getHttpStatus(), e.getErrorCode(), e.getMessage());
        }
    }
}
