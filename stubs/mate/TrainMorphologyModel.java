/*
 * Makes the mate-tools morphology model for MateMorphologyTagger, whose German model is
 * not served: anna's own training (is2.mtag.Tagger.train/writeModel) on the small CoNLL-2009 file
 * german-morphology-train.conll09 shipped beside this file (FEAT column: TIGER-style "nom|sg|masc",
 * "3|sg|pres|ind", "comp", "sup"). Run by ./train-model DATA MODEL.
 *
 * anna 3.5's reader looks the gold features up under another key ("FF") than the one its morphology
 * extractor registers them under ("F"), so every gold feature would be unknown and nothing would be
 * learned; the gold features are therefore set again under the extractor's key before training.
 */
import java.lang.reflect.Field;

import is2.data.Instances;
import is2.data.Long2Int;
import is2.data.ParametersFloat;
import is2.data.SentenceData09;
import is2.io.CONLLReader09;
import is2.mtag.ExtractorM;
import is2.mtag.Options;
import is2.mtag.Tagger;

public class TrainMorphologyModel {

	public static void main(String[] args) throws Exception {
		Options options = new Options(new String[] { "-train", args[0], "-model", args[1], "-i", "12", "-hsize", "400000" });
		Long2Int li = new Long2Int(options.hsize);
		ExtractorM pipe = new ExtractorM(options, li);
		Tagger tagger = new Tagger();
		Field pipeField = Tagger.class.getDeclaredField("pipe");
		pipeField.setAccessible(true);
		pipeField.set(tagger, pipe);

		Instances instances = pipe.createInstances(options.trainfile);
		CONLLReader09 reader = new CONLLReader09(options.trainfile);
		SentenceData09 sentence;
		for (int n = 0; (sentence = reader.getNext()) != null; n++) {
			for (int w = 0; w < sentence.length(); w++) {
				String feats = sentence.ofeats[w] == null ? "_" : sentence.ofeats[w];
				instances.gfeats[n][w] = (short) pipe.mf.getValue("F", feats);
			}
		}
		ParametersFloat params = new ParametersFloat(li.size());
		tagger.train(options, pipe, params, instances);
		tagger.writeModel(options, pipe, params);
	}
}
