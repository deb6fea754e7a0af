// Stand-in for the host platform's history model response.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final boolean success;

    public HisResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
