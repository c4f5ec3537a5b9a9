package atg.service.cache.persistent;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin page of a {@link CacheService}: handles posted actions, then lists the caches with their
 * sizes, statistics and action forms.
 */
public class CacheServiceAdminServlet extends ServiceAdminServlet {

    public CacheServiceAdminServlet(Object pService, Nucleus pNucleus) {
        super(pService, pNucleus);
    }

    protected CacheService getCacheService() {
        return (CacheService) getService();
    }

    @Override
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
            throws ServletException, IOException {
        // Actions run before the table is printed, so the listing already shows their effect.
        if ("POST".equals(pRequest.getMethod())) {
            handleActions(pRequest, pResponse, pOut);
        }
        pOut.println("<h2>Caches</h2>");
        pOut.println("<table border=\"1\"><tr><th>Name</th><th>Display name</th><th>State</th><th>In memory</th>"
                + "<th>On disk</th><th>Hits</th><th>Misses</th><th>Actions</th></tr>");
        for (String name : getCacheService().getCacheNames()) {
            Cache cache = getCacheService().getCache(name);
            // A listed name with no live cache gets no row.
            if (cache == null) {
                continue;
            }
            // Without queryable statistics, the hits and misses cells stay empty.
            Statistics stats = cache.isStatisticsQueryable() ? cache.getStatistics() : null;
            // A null display name is shown as an empty cell, not as "null".
            pOut.println("<tr><td>" + name + "</td><td>" + (cache.getDisplayName() == null ? "" : cache.getDisplayName())
                    + "</td><td>" + cache.getState() + "</td><td>" + cache.getMemoryStoreSize()
                    + "</td><td>" + cache.getDiskStoreSize() + "</td><td>" + (stats == null ? "" : stats.getCacheHits())
                    + "</td><td>" + (stats == null ? "" : stats.getMisses()) + "</td><td>");
            // The forms post back to this same page, where handleActions picks them up on the next
            // request.
            printCustomActionForms(pRequest, pResponse, pOut, cache, pRequest.getRequestURI());
            pOut.println("</td></tr>");
        }
        pOut.println("</table>");
    }

    /** Handles a posted action; none here, subclasses add theirs. */
    protected void handleActions(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
            throws ServletException, IOException {
    }

    /** Prints the action forms of one cache, posting to pAction; none here, subclasses add theirs. */
    protected void printCustomActionForms(HttpServletRequest pRequest, HttpServletResponse pResponse,
            ServletOutputStream pOut, Cache pCache, String pAction) throws ServletException, IOException {
    }

    /** The cache named by request parameter pParamName, or null when the parameter is absent. */
    protected Cache getCacheFromRequest(HttpServletRequest pRequest, String pParamName) {
        String name = pRequest.getParameter(pParamName);
        // A name that is present but unknown gives getCache's null as well.
        return (name == null) ? null : getCacheService().getCache(name);
    }
}
