/*
 * receive ignores the command, calls handle(), which runs the inherited cash(), and answers the
 * fixed string "Cash Finish".
 */
package com.pelvivo.strategies;

public class Cash extends DeviceStrategyOperator
{
    @Override
    public void handle(int i, String[] command) {
        return;
    }

    @Override
    public void handle() {
        cash();
    }

    @Override
    public String receive(String[] command) {
        handle();
        return "Cash Finish";
    }
}
