/*
 * Callback that MoonCarObject calls when a running move or rotation animation ends.
 */
package com.evrenor.evrenor.mooncar.controller.moonCar;

public interface CarAnimaEvent{

    void animaFinish();

}
