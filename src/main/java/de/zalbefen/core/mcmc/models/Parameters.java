package de.zalbefen.core.mcmc.models;

/**
 * Marker interface for model related parameters
 */
public interface Parameters {
	
}
