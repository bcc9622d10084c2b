// Part of the stand-in for the game's native code: writes one log line a call, under the tag
// "GameNative", as name(arg, arg, ...). A char[] is shown as its text without the trailing NUL,
// a byte[] as its text (without a trailing NUL) when it is printable, else as its length.
package natives;

import android.util.Log;

final class GameNative {
    static void log(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(text(args[i]));
        }
        Log.i("GameNative", line.append(')').toString());
    }

    private static String text(Object arg) {
        if (arg instanceof char[]) {
            String s = new String((char[])arg);
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }
        if (arg instanceof byte[]) {
            byte[] bytes = (byte[])arg;
            int n = bytes.length > 0 && bytes[bytes.length - 1] == 0 ? bytes.length - 1 : bytes.length;
            for (int i = 0; i < n; i++) {
                if (bytes[i] < 32 || bytes[i] > 126) {
                    return "byte[" + bytes.length + "]";
                }
            }
            return new String(bytes, 0, n);
        }
        if (arg instanceof char[][]) {
            StringBuilder list = new StringBuilder("[");
            for (char[] item : (char[][])arg) {
                list.append(list.length() > 1 ? ", " : "").append(text(item));
            }
            return list.append(']').toString();
        }
        return String.valueOf(arg);
    }
}
