/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package com.alrovan.mobile.utils.hms.agent.common;

public interface INoProguard {
}
