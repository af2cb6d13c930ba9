// Stand-in for the platform's message box results.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
