// Stand-in for the container's interface of a component that the Nucleus serves as a download at /file/<path>.
package atg.servlet.file;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileGenerator {
    void generateFile(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException;

    String getFileName();

    String getContentType();

    /** Response headers to send with the file, or null. */
    Map<String, String> getHeaders();
}
