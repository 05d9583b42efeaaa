// Stand-in for the platform's sign-in: the current user comes from the cookie userId (none: -1, anonymous).
package kd.bos.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class RequestContextFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        long userId = -1;
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if ("userId".equals(cookie.getName())) {
                    userId = Long.parseLong(cookie.getValue());
                }
            }
        }
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setQueryString(req.getQueryString());
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
