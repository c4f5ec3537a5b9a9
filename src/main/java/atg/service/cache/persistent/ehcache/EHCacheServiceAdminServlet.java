/*
 * Adds an invalidation on/off switch for EHCache caches to the cache admin servlet.
 * printCustomActionForms writes a POST form whose hidden field is named disableInvalidation and
 * carries the cache name. When that form comes back, handleActions finds the cache through
 * getCacheFromRequest and flips its flag. Any other request falls through to the parent's actions.
 * Both methods cast to EHCache, so the caches they get must be EHCache instances.
 */
package atg.service.cache.persistent.ehcache;

import atg.nucleus.Nucleus;
import atg.service.cache.persistent.Cache;
import atg.service.cache.persistent.CacheServiceAdminServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class extends the CacheServiceAdminServlet to provide support for additional EHCache options.
 */
public class EHCacheServiceAdminServlet extends CacheServiceAdminServlet {
    //---------------------------------------------------------------------------
    // CLASS VERSION
    //---------------------------------------------------------------------------
    public static String CLASS_VERSION =
        "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCacheServiceAdminServlet.java#2 $$Change: 651448 $";

    //---------------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------------
    public EHCacheServiceAdminServlet(Object pService, Nucleus pNucleus){
        super(pService, pNucleus);
    }

    //---------------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------------

    //---------------------------------------------------------------------------
    @Override
    protected void handleActions(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final ServletOutputStream pOut)
                    throws ServletException, IOException {

        //handle extended actions
        final EHCache cache = (EHCache) getCacheFromRequest(pRequest, "disableInvalidation");
        if (cache != null) {
            // The request carries no target value, so the new state depends on the current one:
            // submitting the same form twice restores the original setting.
            cache.setDisableInvalidation(!cache.isDisableInvalidation());
        }
        else {
            // The branches are exclusive: a request that toggles invalidation never also runs the
            // parent's actions.
            super.handleActions(pRequest, pResponse, pOut);
        }
    }
    
    // Prints the form that toggles invalidation for the given cache.
    protected void printCustomActionForms(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final ServletOutputStream pOut, final Cache pCache, final String pAction) 
                    throws ServletException, IOException {
        // A cache that is not an EHCache makes this cast throw ClassCastException before any HTML
        // is written.
        final EHCache cache = (EHCache)pCache;
        final String name = pCache.getName();
        
        pOut.println("<form method=\"POST\" id='" + name + "_disableInvalidation' action=\"" + pAction + "\">");
        // The field name matches the parameter handleActions passes to getCacheFromRequest, which
        // ties this form to the toggle branch.
        pOut.println("<input type=\"hidden\" name=\"disableInvalidation\" value=\"" + name + "\"></input>");
        // The label names the action a click will take: while invalidation is disabled it reads
        // "Enable Invalidation", otherwise "Disable Invalidation".
        pOut.println("<input id='" + name + "_disable' type='submit' value=\"" + (cache.isDisableInvalidation() ? "Enable" : "Disable") + " Invalidation\"></input>");
        pOut.println("</form>");
    }
}
