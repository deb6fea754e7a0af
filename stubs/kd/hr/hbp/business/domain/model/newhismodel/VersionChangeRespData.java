// Stand-in for the host platform's history model response data.
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
