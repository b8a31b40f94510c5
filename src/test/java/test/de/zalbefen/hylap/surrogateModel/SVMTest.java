package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SVM;

import org.junit.Assert;
import org.junit.Test;

/*
 * Trains and predicts through exec/svmlight (the libsvm-tools stand-in), started from the project root.
 */
public class SVMTest {

	@Test
	public void testTrainsAndPredicts() {
		Instances instances = new Instances(1);
		for (int i = 0; i < 10; i++) {
			instances.add(InstanceUtils.createDenseInstance(0.5 + 0.02 * i, i / 9.0));
		}
		SVM svm = new SVM();
		svm.train(instances);
		Assert.assertEquals(0.6, svm.predict(InstanceUtils.createDenseInstance(0, 0.5))[0], 0.1);
	}
}
