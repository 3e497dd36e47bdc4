package de.solnotor.bpc.api.auth;

import java.net.URI;

import javax.servlet.http.Cookie;

/**
 * What a user flow identity provider hands out to start a login: the URI the browser is sent to
 * and the cookie that carries the state of the authentication request.
 */
public record UserFlowLoginContext(URI redirectUri, Cookie authStateCookie) {
}
