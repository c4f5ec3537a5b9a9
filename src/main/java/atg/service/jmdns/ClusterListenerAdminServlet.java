/*
 * Renders the admin page of a ClusterListener as HTML. It first lists every known service name,
 * then prints a table row for each resolved service with its host, port, URL and its properties
 * written as name=value lines.
 */
package atg.service.jmdns;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin page of a {@link ClusterListener}: the known services, with the host, port, URL and
 * properties of those that are resolved.
 */
public class ClusterListenerAdminServlet extends ServiceAdminServlet {

  public ClusterListenerAdminServlet(Object pService, Nucleus pNucleus) {
    super(pService, pNucleus);
  }

  @Override
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
      throws ServletException, IOException {
    // The service given to the constructor must be a ClusterListener, or this cast throws
    // ClassCastException.
    ClusterListener listener = (ClusterListener) getService();
    pOut.println("<h2>Known services</h2><ul>");
    // This list also holds names that are not resolved yet, so it can be longer than the table
    // below.
    for (String name : listener.getKnownServiceNames()) {
      pOut.println("<li>" + name + "</li>");
    }
    pOut.println("</ul><h2>Resolved services</h2>");
    pOut.println("<table border=\"1\"><tr><th>Name</th><th>Host address</th><th>Port</th><th>URL</th><th>Properties</th></tr>");
    for (ServiceInfoable info : listener.getKnownServiceInfoArray()) {
      StringBuilder props = new StringBuilder();
      // The enumeration is raw, so each name is cast to String, and its value is read back through
      // getPropertyString.
      for (Enumeration<?> names = info.getPropertyNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        props.append(name).append('=').append(info.getPropertyString(name)).append("<br>");
      }
      // The properties text built above fills the last cell, and a service with no properties gets
      // an empty cell.
      pOut.println("<tr><td>" + info.getName() + "</td><td>" + info.getHostAddress() + "</td><td>" + info.getPort()
          + "</td><td>" + info.getURL() + "</td><td>" + props + "</td></tr>");
    }
    pOut.println("</table>");
  }
}
