package start;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

/** Writes what a screen shows, a line a visible view that holds text or can be used, indented by depth. */
public final class ScreenPrinter {

    private ScreenPrinter() {
    }

    public static String print(View root) {
        StringBuilder out = new StringBuilder();
        print(root, 0, out);
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            out.append("  ".repeat(depth)).append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), line == null ? depth : depth + 1, out);
            }
        }
    }

    private static String describe(View view) {
        String id = idName(view);
        String kind = view.getClass().getSimpleName();
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            return "[" + kind + id + " hint=\"" + edit.getHint() + "\" text=\"" + edit.getText() + "\"]";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? " on" : " off") : "";
            if (text.getText().length() == 0 && !view.isClickable()) {
                return null;
            }
            return (view.isClickable() ? "[" : "") + kind + id + state + ": \"" + text.getText() + "\""
                    + (view.isClickable() ? "]" : "");
        }
        if (view.isClickable() && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            return "[" + kind + id + "]";
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
