package com.pelronor.hybird.md.engine.entity;

/**
 * Stand-in for the engine's callback to the page: its id and its data (JSON).
 */
public class CallbackInfo {
	public String callbackId;
	public String data;
}
