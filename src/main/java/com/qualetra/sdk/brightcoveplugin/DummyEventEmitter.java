/*
 * EventEmitter that does nothing: emit, request, respond, enable, disable and off have empty
 * bodies, and registering a listener returns 0 without keeping it, so events sent here go nowhere.
 */
package com.qualetra.sdk.brightcoveplugin;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;

import java.util.Map;

public class DummyEventEmitter implements EventEmitter {
	@Override
	public void disable() {

	}
	
	@Override
	public void emit(String eventName) {

	}
	
	@Override
	public void emit(String eventName, Map<String, Object> properties) {

	}
	
	@Override
	public void enable() {

	}
	
	@Override
	public void off() {

	}
	
	@Override
	public void off(String eventName, int listenerId) {

	}
	
	@Override
	public int on(String eventName, EventListener listener) {
		return 0;
	}
	
	public int once(String eventName, EventListener listener) {
		return 0;
	}
	
	@Override
	public void request(String eventName, EventListener listener) {

	}
	
	@Override
	public void request(String eventName, Map<String, Object> properties, EventListener listener) {

	}
	
	@Override
	public void respond(Event event) {

	}
	
	@Override
	public void respond(Map<String, Object> data) {

	}
}
