/*
 * Carries no data; posting an instance is itself the signal to subscribers.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusClose {
}
