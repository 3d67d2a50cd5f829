package com.elnoto.v2.discovery.vms;

/**
 * The OnSSI Seetec V5 VMS: this agent has no integration of it, so it is no bean and never installed.
 */
public class OnssiSeetecV5Info {
}
