// Stand-in for the host platform's form view, which the host hands in.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);
}
