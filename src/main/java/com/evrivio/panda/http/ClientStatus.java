package com.evrivio.panda.http;

/**
 * Outcomes a request can report. HttpRequest hands NO_CONNECTION, ERROR, OUT_OF_MEMORY and
 * ERROR_HTTP on to the error callback.
 */
public enum ClientStatus {
	NO_CONNECTION, NO_GCM, ERROR_PARSER, ERROR_LOGIN, ERROR_HTTP, ERROR, SUCCESS, OUT_OF_MEMORY;
}
