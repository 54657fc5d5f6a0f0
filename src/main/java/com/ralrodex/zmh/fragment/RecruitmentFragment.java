/*
 * Same request parameters as NewsFragment, with type set to "1".
 */
package com.ralrodex.zmh.fragment;

import java.util.Map;

public class RecruitmentFragment extends NewsFragment {
    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = super.buildRequestParams();
        params.put("type", "1");
        return params;
    }
}
