package com.elnoto.libraries.utils;

import javax.enterprise.context.ApplicationScoped;

/**
 * The update helpers shared by the agents; the startup holds it but calls nothing of it yet.
 */
@ApplicationScoped
public class SharedUpdateUtils {
}
