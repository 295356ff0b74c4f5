/*
 * Test receiver that returns a fake scale reading as JSON: a success envelope whose data object
 * carries the receiver name, its buffer, a randomly chosen amount and the unit KG.
 */
package com.pelvivo.strategies;

import org.json.JSONObject;

import strategies.ScaleDataParserBase;
import strategies.ScaleReceiver;

public class ScaleTestReceiver extends ScaleReceiver {
    public ScaleTestReceiver(ScaleDataParserBase parser, String name) {
        super(parser, name);
    }

    @Override
    public JSONObject getData() {
        double temp = 0;
        JSONObject message = new JSONObject();
        JSONObject json = new JSONObject();
        message.put("success", true);
        message.put("message", "");
        message.put("data", json);
        json.put("name", this.name);
        json.put("buffer", this.buffer);
        // Each branch draws a fresh random number, so chances compound: 90.99 has 10%, 80.88 has
        // 0.9 × 0.2 = 18%, and 10.11 takes whatever falls through every test.
        if (Math.random() > 0.9) {
            temp = 90.99;
        } else if (Math.random() > 0.8) {
            temp = 80.88;
        } else if (Math.random() > 0.5) {
            temp = 50.55;
        } else if (Math.random() > 0.4) {
            temp = 40.44;
        } else if (Math.random() > 0.3) {
            temp = 30.33;
        } else if (Math.random() > 0.2) {
            temp = 20.22;
        } else {
            temp = 10.11;
        }
        json.put("amt", temp);
        json.put("unit", "KG");
        return message;
    }
}
