/*
 * Browses the support screens and checks their rows against src/main/assets/knowledgebase.json.
 * rows collects the text rows a screen added to a container, and open taps a row and builds the
 * activity its click queued. browse goes from the topic list into the credit topic's title list
 * and then into that topic's second entry. The test browses in Turkish, saves English as the
 * language, lets the contact screen recreate itself and browses again.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /** The texts of the rows a support screen built in the container. */
    private static List<String> rows(Activity activity, int container) {
        ViewGroup group = activity.findViewById(container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // The back control R.id.geri is also a TextView, so it is excluded from the rows.
            if (group.getChildAt(i) instanceof TextView && group.getChildAt(i).getId() != R.id.geri) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row with the text and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, int container, String text, Class<T> type) {
        ViewGroup group = from.findViewById(container);
        // Every child with matching text is clicked; getNextStartedActivity then returns the first
        // activity that was started.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView
                    && text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
                group.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks the topic rows, then opens the credit topic and its second title in the language. */
    private static void browse(ContactActivity contact, String language, List<String> topics) throws Exception {
        JSONArray credit = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/knowledgebase.json")),
                StandardCharsets.UTF_8)).getJSONArray("credit");
        assertEquals(topics, rows(contact, R.id.topicSupport));
        // The second topic is the credit one, so its title screen must list exactly the first two
        // entries of the credit array, in order.
        SupportTitle titles = open(contact, R.id.topicSupport, topics.get(1), SupportTitle.class);
        String second = credit.getJSONObject(1).getString("title_" + language);
        assertEquals(Arrays.asList(credit.getJSONObject(0).getString("title_" + language), second),
                rows(titles, R.id.titleSupport));
        SupportContent content = open(titles, R.id.titleSupport, second, SupportContent.class);
        // The content screen must show the entry's title row followed by its content row.
        assertEquals(Arrays.asList(second, credit.getJSONObject(1).getString("content_" + language)),
                rows(content, R.id.activity_support_content));
    }

    @Test
    public void topicsTitlesAndTextInTurkishThenInEnglishAfterALanguageChange() throws Exception {
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity turkish = controller.get();
        browse(turkish, "tr", Arrays.asList("Siparişler", "Kredi", "Hesap"));

        // commit writes synchronously, so the new language is saved before the pause and resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("localization_language", Context.MODE_PRIVATE)
                .edit().putString("language", "en").commit();
        controller.pause().resume();
        // After resuming with a changed language the contact screen is replaced, so the controller
        // returns a different activity once the recreation has happened.
        Backend.waitUntil("recreated", () -> controller.get() != turkish);
        browse(controller.get(), "en", Arrays.asList("Orders", "Credit", "Account"));
    }
}
