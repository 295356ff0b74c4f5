/*
 * receive calls handle(), whose body is empty, then answers the fixed string "Scale Finish".
 */
package com.pelvivo.strategies;

public class Scale extends DeviceStrategyOperator
{
    @Override
    public void handle(int i, String[] command) {
        return;
    }

    @Override
    public void handle() {

    }

    @Override
    public String receive(String[] command) {
        handle();
        return "Scale Finish";
    }
}
