/*
 * Validates or saves a batch of initialization records for the entity named in the init input,
 * then reports a result for each source id. validate and save both call validateAndSave, which
 * fills empty required fields and the job sequence through dealDynData and then applies
 * setInitDefalutValue. In save mode it loads and deletes the existing rows keyed by idMapping
 * before running the operation through callOp. Errors from the operation are grouped by primary
 * key, existing rows whose key failed are saved back, and every source id mapped to a key gets
 * either the joined error text or a success message carrying that key.
 */
package kd.opmc.pmd.business.init;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonFileInitComsumerService extends AbstractInitDomainDataService {

	private static Log LOG = LogFactory.getLog(PersonFileInitComsumerService.class);

	public void validate() {
		this.validateAndSave("validate", "save");
	}

	public void save() {
		this.validateAndSave("save", "save");
	}

	/**
	 * type selects the mode handed to the operation and decides whether existing rows are
	 * replaced; op is the operation key, which is "save" from both public entry points.
	 */
	void validateAndSave(String type, String op) {

		LOG.info("PersonFileInitComsumerService.validateAndSave start:{}", type, op);
		String entityCode = getInitInParam().getEntityNumber();
		Map<String, Object> map = getInfoWithDynamicObject();
		List<DynamicObject> list = (List) map.get("data");
		List<Map<String, Object>> datamap = (List) getInfoWithMap().get("data");
		Map<Long, Set<Long>> idMapping = (Map<Long, Set<Long>>) map.get("idmapping");
		// If the data list, the id mapping or the map-form data is empty, nothing is processed and
		// no success or error message is added for any id.
		if (ObjectUtils.isEmpty(list) || ObjectUtils.isEmpty(idMapping) || ObjectUtils.isEmpty(datamap)) {
			LOG.info("PersonFileInitComsumerService.validateAndSave:{}", "init data is null");
			return;
		}

		// 补全必录字段默认值及职位序列
		dealDynData(list, datamap);
		// 处理默认值
		setInitDefalutValue(list);

		// This only applies to other callers that pass an empty type; the two public methods pass
		// a non-empty one.
		type = ObjectUtils.isEmpty(type) ? "validate" : type;
		// 保存时先删除已有数据
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
		// This stays empty in validate mode, so the restore saves below write nothing there.
		DynamicObject[] existRows = new DynamicObject[0];
		if ("save".equals(type)) {

			// Existing rows are removed by the idMapping keys so that the following save
			// re-creates them instead of colliding with them. They are kept in memory to be
			// stored again where the save does not re-create them.
			existRows = hrBaseServiceHelper.loadDynamicObjectArray(idMapping.keySet().toArray());
			hrBaseServiceHelper.delete(idMapping.keySet().toArray());
		}
		OperationResult opResult = callOp(op, list.toArray(new DynamicObject[0]), type);
		// A whole failure is an unsuccessful result that reports no processed bills. In that case
		// every loaded row is stored back before the exception, so a save that processed nothing
		// leaves the table as it was. A partial failure goes on to per-key reporting.
		if (!opResult.isSuccess() && opResult.getBillCount() <= 0) {
			LOG.info("PersonFileInitComsumerService.validateAndSave call op fail result:{}", opResult);
			hrBaseServiceHelper.save(existRows);
			throw new KDBizException(opResult.getMessage());
		}

		List<IOperateInfo> infos = opResult.getAllErrorOrValidateInfo();
		Map<Object, String> returnInfo = new HashMap<>();

		// Messages for the same primary key are joined with a newline; for example, two errors "A"
		// and "B" on key 10 become "A\nB" under 10.
		if (!opResult.isSuccess() && !ObjectUtils.isEmpty(infos)) {

			infos.stream().forEach(info -> {
				Long pkValue = (Long) info.getPkValue();
				String valStr = returnInfo.get(pkValue);
				if (valStr != null)
					returnInfo.put(pkValue, valStr + "\n" + info.getMessage());
				else
					returnInfo.put(pkValue, info.getMessage());
			});

		}
		// Rows that failed keep the data they had before the delete.
		hrBaseServiceHelper.save(Arrays.stream(existRows).filter(row -> returnInfo.containsKey(row.getLong("id")))
				.toArray(DynamicObject[]::new));
		// Each idMapping key stands for a set of source ids, and every id in the set gets the same
		// outcome. Keys with an empty set produce no message.
		idMapping.forEach((key, val) -> {
			if (!ObjectUtils.isEmpty(val)) {
				if (returnInfo.containsKey(key)) {
					val.forEach(id -> getInitOutParam().addErrorMsg(id, returnInfo.get(key)));
				} else {
					val.forEach(id -> getInitOutParam().addSuccessMsg(id, key.toString(), ""));
				}
			}
		});

		LOG.info("PersonFileInitComsumerService.validateAndSave end:{}", getInitOutParam());
	}

	/**
	 * The type is handed to the operation as the initType option variable, and the operation runs
	 * locally on the given objects.
	 */
	private static OperationResult callOp(String opKey, DynamicObject[] dyns, String type) {
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("initType", type);
		return opImpl.localInvokeOperation(opKey, dyns, operateOption);
	}

	// 为空的必录字段填充默认值；职位序列为空时取职位族的职位序列
	@SuppressWarnings("unchecked")
	protected void dealDynData(List<DynamicObject> dyns, List<Map<String, Object>> datamaps) {

		LOG.info("PersonFileInitComsumerService dealDynData start", dyns);
		if (!ObjectUtils.isEmpty(dyns)) {
			// The property list of the first object is used for every object, so all objects are
			// expected to share one entity type. A required field gets its default only when the
			// default is non-empty and the current value is empty.
			DataEntityPropertyCollection pros = dyns.get(0).getDataEntityType().getProperties();
			dyns.stream().forEach(dyn -> {
				pros.forEach(pro -> {
					if (pro instanceof FieldProp) {
						FieldProp pp = (FieldProp) pro;
						if (pp.isMustInput() && !ObjectUtils.isEmpty(pp.getDefValue())
								&& ObjectUtils.isEmpty(dyn.get(pro.getName()))) {
							dyn.set(pro.getName(), pp.getDefValue());
						}
					}
				});
			});
		}

		// The job-sequence fallback runs only when the map-form data is non-empty, though the maps
		// themselves are not read. It copies the job family's jobseq only where the record has no
		// jobseq but does have a job family.
		if (!ObjectUtils.isEmpty(dyns) && !ObjectUtils.isEmpty(datamaps)) {

			for (DynamicObject dyna : dyns) {
				DynamicObject jobSeq = dyna.getDynamicObject("jobseq");
				if (ObjectUtils.isEmpty(jobSeq)) {
					DynamicObject jobFamily = dyna.getDynamicObject("jobfamily");
					if (!ObjectUtils.isEmpty(jobFamily)) {
						dyna.set("jobseq", jobFamily.get("jobseq"));
					}
				}
			}

		}
		LOG.info("PersonFileInitComsumerService dealDynData end");
	}

}
