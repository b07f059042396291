package com.growthpush.model;

/**
 * Stand-in for the GrowthPush SDK (no registry serves it): the push environment.
 */
public enum Environment {
    development, production
}
