/*
 * Flags calls, outside test sources, whose resolved target method or constructor carries the
 * TestHelper annotation. Lint calls getApplicableUastTypes to learn which node kinds to visit,
 * then createUastHandler to get a visitor bound to the current file's JavaContext. That visitor
 * receives each call expression, resolves its target, scans the target's annotations and reports
 * an error at the call site.
 */
package co.garlador.testhelper;

import com.android.tools.lint.client.api.UElementHandler;
import com.android.tools.lint.detector.api.Category;
import com.android.tools.lint.detector.api.Detector;
import com.android.tools.lint.detector.api.Implementation;
import com.android.tools.lint.detector.api.Issue;
import com.android.tools.lint.detector.api.JavaContext;
import com.android.tools.lint.detector.api.Scope;
import com.android.tools.lint.detector.api.Severity;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UElement;

public class TestHelperDetector extends Detector implements Detector.UastScanner {
    /**
     * Priority 7 at ERROR severity; JAVA_FILE_SCOPE has lint analyse each Java source file on its
     * own.
     */
    public static final Issue TEST_HELPER_ISSUE = Issue.create(
            "TestHelper",
            "This method is designed for use in tests only.",
            "This method may be overlooking certain processes required for " +
                    "production use, or it may provide more access into a class than is intended " +
                    "in production use.",
            Category.CORRECTNESS,
            7,
            Severity.ERROR,
            new Implementation(TestHelperDetector.class, Scope.JAVA_FILE_SCOPE));
    /**
     * Compared with the fully qualified name, so an annotation with the same simple name in
     * another package does not match.
     */
    private static final String TEST_HELPER_ANNOTATION = "co.garlador.garlador.TestHelper";

    @Nullable
    @Override
    public List<Class<? extends UElement>> getApplicableUastTypes() {
        // Only call expressions are requested, so visitCallExpression is the one callback the
        // handler receives.
        List<Class<? extends UElement>> types = new ArrayList<>();
        types.add(UCallExpression.class);
        return types;
    }

    @Nullable
    @Override
    public UElementHandler createUastHandler(@NotNull JavaContext context) {
        return new TestHelperVisitor(context);
    }

    private static class TestHelperVisitor extends UElementHandler {
        private final JavaContext context;

        private TestHelperVisitor(JavaContext context) {
            this.context = context;
        }

        @Override
        public void visitCallExpression(@NotNull UCallExpression node) {
            // Calls written in test sources are allowed, so they return before any resolution
            // work.
            if (context.isTestSource()) {
                return;
            }
            // Calls whose target cannot be resolved give null and are skipped without a report.
            PsiMethod method = node.resolve();
            if (method == null) {
                return;
            }

            PsiAnnotation[] annotations = method.getAnnotations();
            if (annotations.length == 0) {
                return;
            }

            // For example, a call to reset() reports "reset should only be used in tests".
            String methodName = method.isConstructor() ? "This constructor" : method.getName();
            for (PsiAnnotation annotation : annotations) {
                if (TEST_HELPER_ANNOTATION.equals(annotation.getQualifiedName())) {
                    context.report(
                            TEST_HELPER_ISSUE,
                            node,
                            context.getLocation(node),
                            methodName + " should only be used in tests");
                }
            }
        }
    }
}
