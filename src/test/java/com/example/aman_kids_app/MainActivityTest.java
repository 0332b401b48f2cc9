package com.example.aman_kids_app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The answers a call gets through the handler MainActivity registered. */
    static List<Object> call(MainActivity activity, String method, Map<String, Object> arguments) {
        List<Object> answers = new ArrayList<>();
        activity.engine.channels.get(MainActivity.CHANNEL).send(new q1.l_2(method, arguments), new p1.j_2() {
            @Override
            public void d(Object result) {
                answers.add(result);
            }

            @Override
            public void b() {
                answers.add("not implemented");
            }
        });
        return answers;
    }

    @Test
    public void startsAndAnswersCheckPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(false), call(activity, "checkPermission", Map.of()));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(List.of(true), call(activity, "checkPermission", Map.of()));
    }
}
