// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors = new ArrayList<>();
    private int billCount;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return errors.isEmpty() ? "" : errors.get(0).getMessage();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pk, String message) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pk;
            }

            public String getMessage() {
                return message;
            }
        });
    }
}
