// Stand-in for the host platform's operations: "save" checks must-input properties and saves on initType "save".
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            List<String> missing = new ArrayList<>();
            // Only must-input fields are checked here; the platform's operation also runs its
            // configured validators and plugins.
            dataEntity.getDataEntityType().getProperties().forEach(property -> {
                if (property instanceof FieldProp && ((FieldProp) property).isMustInput()
                        && ObjectUtils.isEmpty(dataEntity.get(property.getName()))) {
                    missing.add(property.getName());
                }
            });
            if (missing.isEmpty()) {
                valid.add(dataEntity);
            } else {
                result.addError(dataEntity.get("id"), "must input: " + String.join(", ", missing));
            }
        }
        if ("save".equals(operationKey) && "save".equals(option.getVariableValue("initType"))) {
            new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName()).save(valid.toArray(new DynamicObject[0]));
        }
        result.setBillCount(valid.size());
        return result;
    }
}
