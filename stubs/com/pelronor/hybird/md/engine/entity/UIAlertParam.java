package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Stand-in for the engine's dialog parameters, read from the page's JSON by Gson.
 */
public class UIAlertParam {
	public String title;
	public String msg;
	public List<String> buttons;
}
