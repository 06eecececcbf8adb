package com.evrivio.panda.http;

/**
 * Outcomes a request can report. HttpRequest hands only NO_CONNECTION, ERROR and OUT_OF_MEMORY on
 * to the error callback.
 */
public enum ClientStatus {
	NO_CONNECTION, NO_GCM, ERROR_PARSER, ERROR_LOGIN, ERROR_HTTP, ERROR, SUCCESS, OUT_OF_MEMORY;
}
