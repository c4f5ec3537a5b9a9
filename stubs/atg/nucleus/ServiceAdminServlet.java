// Stand-in for the container's admin page of a component: a page headed by the component's name,
// whose body subclasses fill through printAdmin.
package atg.nucleus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceAdminServlet extends HttpServlet {
    private final Object mService;

    public ServiceAdminServlet(Object pService, Nucleus pNucleus) {
        mService = pService;
    }

    public Object getService() {
        return mService;
    }

    @Override
    protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws ServletException, IOException {
        String name = (mService instanceof GenericService) ? ((GenericService) mService).getAbsoluteName()
                : String.valueOf(mService);
        pResponse.setContentType("text/html; charset=UTF-8");
        ServletOutputStream out = pResponse.getOutputStream();
        out.println("<html><head><title>" + name + "</title></head><body>");
        out.println("<h1>" + name + "</h1>");
        out.println("<p>Class " + mService.getClass().getName() + "</p>");
        printAdmin(pRequest, pResponse, out);
        out.println("</body></html>");
    }

    /** The component's own part of the page; empty here. */
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
            throws ServletException, IOException {
    }
}
