/*
 * Exposes the test-helper check to Android Lint as this registry's only issue, declaring lint API
 * level 2 and accepting hosts down to level 0.
 */
package co.garlador.testhelper;

import com.android.tools.lint.client.api.IssueRegistry;
import com.android.tools.lint.detector.api.Issue;

import java.util.ArrayList;
import java.util.List;

public class GarladorIssueRegistry extends IssueRegistry {
    @Override
    public List<Issue> getIssues() {
        return new ArrayList<Issue>() {{
            add(TestHelperDetector.TEST_HELPER_ISSUE);
        }};
    }

    @Override
    public int getApi() {
        return 2;
    }

    @Override
    public int getMinApi() {
        return 0;
    }
}
