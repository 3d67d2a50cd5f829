package com.elnoto.v2.libraries.jsonobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A part of the agent report: its identifier and id tokens, its references to other components, and its child components.
 */
public class Component {
	private String identifier;
	private final Map<String, String> idTokens = new HashMap<>();
	/**
	 * A set of maps, so two refs with equal class type, identifier and id tokens count once.
	 */
	private final Set<HashMap<String, Object>> refs = new HashSet<>();
	private final List<Component> components = new ArrayList<>();

	/**
	 * @return a reference to the component: its class type, identifier and id tokens
	 */
	public static HashMap<String, Object> createRefIdentifierWithIdTokens(Component component) {
		HashMap<String, Object> ref = new HashMap<>();
		ref.put("classType", component.getClass().getSimpleName());
		ref.put("identifier", component.identifier);
		// The token map itself is put, not copied here, so tokens added to the component later
		// also show in this ref.
		ref.put("idTokens", component.idTokens);
		return ref;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void addIdToken(String token, String type) {
		// Keyed by type, so a second token of the same type replaces the first.
		idTokens.put(type, token);
	}

	public void addRefIdentifier(Component component) {
		addRefIdentifier(createRefIdentifierWithIdTokens(component));
	}

	public void addRefIdentifier(HashMap<String, Object> ref) {
		refs.add(ref);
	}

	public Set<HashMap<String, Object>> getRefs() {
		return refs;
	}

	public List<Component> getComponents() {
		return components;
	}
}
