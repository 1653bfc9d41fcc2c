/* Stand-in for the vendor's com.pelmerio.services.social.rest.UserRestFactory (not in this repository): the users
 * service, over the platform's UserService. GET on its path answers the request's user ("me"), or with ?q=text
 * the type-ahead matches (optional skip, limit); GET <path>/<id> answers the user of that login id or
 * distinguished name ("me" for the request's user), 404 when unknown. A user is {dn, cn, groups, roles}. */
package com.pelmerio.services.social.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.platform.PelmerioContext;

import java.io.IOException;
import java.util.Arrays;

public class UserRestFactory extends HttpServiceFactory {
	public UserRestFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) {
		if(!context.isGet() || parts.length > 1) {
			return null;
		}
		final String id = parts.length == 1 ? parts[0] : null;
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws IOException {
				try {
					String q = context.getQueryParameterString("q");
					if(id == null && q != null) {
						context.emitJson(getUserService().typeAhead(q, null, intParam(context, "skip"), intParam(context, "limit"), null));
						return;
					}
					User user;
					if(id == null || id.equals("me")) {
						PelmerioContext ctx = PelmerioContext.get();
						user = ctx != null ? ctx.getUser() : null;
					} else {
						user = getUserService().findUserByLoginId(id);
					}
					if(user == null) {
						throw HttpServiceError.errorNotFound(null, "Unknown user {0}", id != null ? id : "me");
					}
					context.emitJson(JsonObject.of("dn", user.getDn(), "cn", user.getCn(), "groups", Arrays.asList(user.getGroups()), "roles", Arrays.asList(user.getRoles())));
				} catch(UserException ex) {
					throw HttpServiceError.error500(ex);
				}
			}
		};
	}

	static UserService getUserService() {
		UserService svc = Platform.getService(UserService.class);
		if(svc == null) {
			throw HttpServiceError.errorNotFound(null, "This platform has no user directory");
		}
		return svc;
	}

	private static int intParam(HttpServiceContext context, String name) {
		String v = context.getQueryParameterString(name);
		return StringUtil.isNotEmpty(v) ? Integer.parseInt(v) : 0;
	}
}
