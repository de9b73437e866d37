/*
 * Wraps OWL API calls in static helpers that load, save, copy and build ontologies and that read
 * or edit their classes, object properties, axioms and annotations. Each editing helper creates
 * its own OWLOntologyManager and data factory and applies its additions or removals to the
 * ontology passed in. The class has no mutable fields, so that ontology argument carries all state
 * between calls. On top of plain OWL sits a convention of annotations whose property IRI fragment
 * matches one of the string constants (node category, node type, display name, singleton, template
 * links, Regex and Manifestation texts), which the is*, get*, set* and changeTo* methods read and
 * write. Class and property trees are rebuilt from asserted subclass and sub-property axioms into
 * wrapper objects, and createMedOntology lays down the fixed root classes that these conventions
 * expect.
 */
package de.daltalia.mk.kall.ie.terminology.util;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.OWLXMLOntologyFormat;
import org.semanticweb.owlapi.model.AddAxiom;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAsymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDeclarationAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLIrreflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyChange;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.OWLReflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.RemoveAxiom;
import org.semanticweb.owlapi.util.AutoIRIMapper;
import org.semanticweb.owlapi.util.OWLEntityRemover;
import org.semanticweb.owlapi.util.OWLEntityRenamer;

/**
 * This is the OWL util wrapper that includes various methods to interact with OWL ontologies
 * 
 *
 */
public class OWLUtil
{

	private static final String ROOT = "ROOT";

	private static final String _TEMP_CLONE = "_TEMP_CLONE";

	/** Marks an entity without a certain feature */
	public static final String NONE = "NONE";

	/** Marks a value node */
	public static final String VALUE = "VALUE";

	/** Marks a concept which does nor describe an own entity but rather connects properties and values. */
	public static final String STRUCTURE = "STRUCTURE";

	/** Marks a medical property which stands along and is able to be connected to an entity */
	public static final String ATTRIBUTE = "ATTRIBUTE";

	/**
	 * Used lower-cased, as "template", as a node category value; ANNOTATION_TEMPLATE has the same
	 * text but is used as an annotation property fragment.
	 */
	public static final String TEMPLATE = "TEMPLATE";

	public static final String DICTIONARY = "DICTIONARY";

	/**
	 * Compared as-is against the node-type annotation in isMedicalModalityClass, so node types are
	 * upper case while categories are lower case.
	 */
	public static final String MODALITY = "MODALITY";

	/** Refers to the type annotation of a node */
	public static final String NODE_TYPE = "NODE_TYPE";

	/** Refers to the annotation storing the type of a node */
	public static final String MED_IE_NODE_TYPE = "MEDIE_NODE_TYPE";

	/**
	 * Fragment of the annotation property holding a class's category; its values are the
	 * lower-cased forms of TEMPLATE, DICTIONARY, ATTRIBUTE, STRUCTURE, POSTPROCESSING or PROPERTY.
	 */
	public static final String MED_IE_NODE_CATEGORY = "MEDIE_NODE_CATEGORY";

	public static final String MED_IE_RESPECT_NEGATION = "MEDIE_RESPECT_NEGATION";

	/**
	 * Marker annotation; isSingleton tests only whether it is present, not its value.
	 */
	public static final String MED_IE_SINGLETON = "MED_IE_SINGLETON";

	public static final String COUNTER = "COUNTER";

	public static final String POSTPROCESSING = "POSTPROCESSING";

	/**
	 * Fragment under which setDisplayName stores, and getDisplayName reads, a human-readable name.
	 */
	public static final String MED_IE_DISPLAYNAME = "MED_IE_DISPLAYNAME";

	/**
	 * Fragment whose presence on a property makes isConstructionProperty true.
	 */
	public static final String ANNOTATION_CONSTRUCTION_PROPERTY = "CONSTRUCTION_PROPERTY";

	/**
	 * Fragment of annotations whose literal names a template class, read by getTemplatesOnClass
	 * and the manifestation collection.
	 */
	public static final String ANNOTATION_TEMPLATE = "TEMPLATE";

	/**
	 * Fragment of annotations listing units, read by getUnitOfNumberAttribute.
	 */
	private static final String UNIT = "UNIT";

	/**
	 * Lower-cased to "property", the category that addPropertiesNode gives the Properties root.
	 */
	public static final String PROPERTY = "PROPERTY";

	/**
	 * Loads a new ontology from a file given it uri
	 * 
	 * @param ontologyFile
	 * @return
	 * @throws OWLOntologyCreationException
	 */
	public static OWLOntology loadOntologyFromFile(File ontologyFile) throws OWLOntologyCreationException
	{

		// A fresh manager per load; the returned ontology belongs to this manager, which is not
		// stored anywhere else in the class.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

		// Imports are resolved against local files found by scanning the materializedOntologies
		// directory, relative to the working directory; the true flag includes subdirectories.
		manager.addIRIMapper(new AutoIRIMapper(new File("materializedOntologies"), true));

		// IRI.create(File) turns the path into a file IRI, so the document is read from disk
		// rather than fetched through its ontology IRI.
		IRI ontologyIri = IRI.create(ontologyFile);

		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(ontologyIri);

		return ontology;

	}

	/**
	 * Saves an existing ontology to a given path
	 * 
	 * @param path
	 * @param ont
	 * @throws OWLOntologyStorageException if the file cannot be written
	 */
	public static void saveOntologyToFile(String path, OWLOntology ont) throws OWLOntologyStorageException
	{
		// The saving manager is created here and is distinct from whichever manager loaded ont.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// A relative path is resolved against the working directory; the document IRI built from
		// it decides where the file is written.
		File output = new File(path);
		IRI docIri = IRI.create(output);
		// Written in OWL/XML.
		manager.saveOntology(ont, new OWLXMLOntologyFormat(), docIri);
	}

	/**
	 * Returns the annotation category of an annotation
	 * 
	 * @param anno
	 * @return
	 */
	public String getAnnotationCategory(OWLAnnotation anno)
	{
		// Gives the local name after the namespace, e.g. CONSTRUCTION_PROPERTY for an annotation
		// property IRI ending in #CONSTRUCTION_PROPERTY; the constants of this class are compared
		// against exactly this value.
		return anno.getProperty().getIRI().getFragment();
	}

	/**
	 * Returns all super properties from a given property
	 * 
	 * @param prop
	 * @param o
	 * @return
	 */
	public static Set<OWLObjectProperty> getSubsumingPropertiesOf(OWLObjectProperty prop, OWLOntology o)
	{
		// Only directly asserted super-property axioms in o are read; there is no reasoning and no
		// transitive closure, so grandparents are not returned.
		Set<OWLObjectPropertyExpression> subsuming = prop.getSuperProperties(o);
		Set<OWLObjectProperty> subsumingProbs = new HashSet<OWLObjectProperty>();
		for (OWLObjectPropertyExpression superProp : subsuming)
		{
			// Each expression is reduced to the named properties it mentions, so an inverse
			// expression contributes the property it inverts.
			subsumingProbs.addAll(superProp.getObjectPropertiesInSignature());
		}

		return subsumingProbs;
	}

	/**
	 * Returns the iinverse property of a given property
	 * 
	 * @param prop
	 * @param o
	 * @return
	 */
	public static Set<OWLObjectProperty> getInversePropertiesOf(OWLObjectProperty prop, OWLOntology o)
	{
		// Only inverses asserted in o are read, reduced to named properties in the loop below.
		Set<OWLObjectPropertyExpression> inverses = prop.getInverses(o);
		Set<OWLObjectProperty> inverseProbs = new HashSet<OWLObjectProperty>();
		for (OWLObjectPropertyExpression invProp : inverses)
		{
			inverseProbs.addAll(invProp.getObjectPropertiesInSignature());
		}

		return inverseProbs;
	}

	/**
	 * Returns a list of all properties given an ontology
	 * 
	 * @param ont
	 * @return
	 */
	public static List<OWLObjectProperty> getAllPropertiesAsList(OWLOntology ont)
	{
		Set<OWLObjectProperty> objectPropertiesInSignature = ont.getObjectPropertiesInSignature();
		// The list follows the set's iteration order, which is not sorted.
		List<OWLObjectProperty> properties = new ArrayList<OWLObjectProperty>(objectPropertiesInSignature);
		return properties;
	}

	/**
	 * Returns just the name of a property, not including the ontology URI
	 * 
	 * @param prop
	 * @return
	 */
	public String getPropertyName(OWLObjectProperty prop)
	{
		String[] propS = prop.toString().split("#");

		// Drops the last character of that segment, the closing bracket in the example, which
		// leaves hasPart. An IRI without '#' keeps its whole rendering minus the final character.
		return propS[propS.length - 1].substring(0, propS[propS.length - 1].length() - 1);
	}

	/**
	 * Given a property, returns all identical ones
	 * 
	 * @param prop
	 * @param o
	 * @return
	 */
	public Set<OWLObjectProperty> getIdenticalProperties(OWLObjectProperty prop, OWLOntology o)
	{
		// Equivalent-property axioms asserted in o, reduced to named properties in the loop below.
		Set<OWLObjectPropertyExpression> identical = prop.getEquivalentProperties(o);
		Set<OWLObjectProperty> identicalProbs = new HashSet<OWLObjectProperty>();
		for (OWLObjectPropertyExpression invProp : identical)
		{
			identicalProbs.addAll(invProp.getObjectPropertiesInSignature());
		}

		return identicalProbs;
	}

	/**
	 * Given the name (IRI fragment) of a class, returns the according OWL class
	 * 
	 * @param className
	 * @param ont
	 * @return
	 */
	public static OWLClass getClassForName(String className, OWLOntology ont)
	{
		// Linear scan of every class in the signature: the first class whose IRI fragment equals
		// className wins, so two classes with the same local name in different namespaces cannot
		// both be reached. Returns null when nothing matches.
		for (OWLClass c : ont.getClassesInSignature())
		{
			if (c.getIRI().getFragment().equals(className))
			{
				return c;
			}
		}

		return null;
	}

	/**
	 * Returns all subsumed properties of a given property
	 * 
	 * @param owlProperty
	 * @param ont
	 * @return
	 */
	public static List<OWLObjectProperty> getAllSubsumedProperties(OWLObjectProperty owlProperty, OWLOntology ont)
	{
		// Breadth-first walk over asserted sub-property axioms, like getAllSubsumedClasses. The
		// start property is not in the result, and a property reached from two parents is listed
		// once per parent, while visited keeps any property from being expanded twice.
		List<OWLObjectProperty> subsumedProperties = new ArrayList<>();

		List<OWLObjectProperty> propertiesToTest = new ArrayList<>();

		propertiesToTest.add(owlProperty);
		Set<OWLObjectProperty> visited = new HashSet<>(propertiesToTest);

		while (!propertiesToTest.isEmpty())
		{
			// remove(0) makes the list a FIFO queue, so direct sub-properties come before deeper
			// ones in the result.
			OWLObjectProperty actual = propertiesToTest.remove(0);
			// For a named property the signature is just the property itself, so the inner loop
			// normally runs once.
			Set<OWLObjectProperty> propertiesInSignature = actual.getObjectPropertiesInSignature();
			for (OWLObjectProperty property : propertiesInSignature)
			{
				List<OWLObjectProperty> subProperties = getObjectPropertiesFromExpressions(
						property.getSubProperties(ont).toArray(new OWLObjectPropertyExpression[] {}));
				// visited.add returns false for properties already seen, so only new ones are
				// queued; this is what ends the loop on cyclic hierarchies.
				subProperties.stream().filter(visited::add).forEach(propertiesToTest::add);
				// The whole batch is appended, including properties already visited, which is
				// where duplicates in the result come from.
				subsumedProperties.addAll(subProperties);
			}
		}

		return subsumedProperties;

	}

	/**
	 * Transforms a list of expressions into a list of object properties
	 */
	private static List<OWLObjectProperty> getObjectPropertiesFromExpressions(OWLObjectPropertyExpression... array)
	{
		// An anonymous expression contributes every named property it mentions; order follows the
		// input array.
		List<OWLObjectProperty> classes = new LinkedList<>();
		for (OWLObjectPropertyExpression ce : array)
		{
			classes.addAll(ce.getObjectPropertiesInSignature());
		}
		return classes;
	}

	/**
	 * Returns all subsumed classes given an ontology class and an ontology
	 * 
	 * @param owlClass
	 * @param ont
	 * @return
	 */
	public static List<OWLClass> getAllSubsumedClasses(OWLClass owlClass, OWLOntology ont)
	{

		// This is a breadth-first walk over asserted subclasses. The start class is not included,
		// and nothing is de-duplicated in the result: a class reached through two parents is listed
		// once per parent, though each class is walked only once.
		List<OWLClass> subsumedClasses = new ArrayList<>();

		List<OWLClass> classesToTest = new ArrayList<>();

		classesToTest.add(owlClass);
		Set<OWLClass> visited = new HashSet<>(classesToTest);

		while (!classesToTest.isEmpty())
		{
			// remove(0) gives FIFO order, so direct subclasses are listed before grandchildren.
			OWLClass actual = classesToTest.remove(0);
			Set<OWLClass> classesInSignature = actual.getClassesInSignature();
			for (OWLClass oc : classesInSignature)
			{
				List<OWLClass> accordingClasses = getClassesFromExpressions(
						oc.getSubClasses(ont).toArray(new OWLClassExpression[] {}));
				// Only classes seen for the first time are queued, so a cyclic chain of SubClassOf
				// axioms still terminates.
				accordingClasses.stream().filter(visited::add).forEach(classesToTest::add);
				subsumedClasses.addAll(accordingClasses);
			}
		}

		return subsumedClasses;
	}

	/**
	 * Transforms a list of expressions into a list of classes
	 */
	public static List<OWLClass> getClassesFromExpressions(OWLClassExpression... array)
	{
		// A complex expression such as a union or intersection contributes every named class in
		// it, so one input can yield several classes; domain and range sizes elsewhere therefore
		// count classes, not axioms.
		List<OWLClass> classes = new LinkedList<>();
		for (OWLClassExpression ce : array)
		{
			classes.addAll(ce.getClassesInSignature());
		}
		return classes;
	}

	/**
	 * Get the root class of a given ontology
	 * 
	 * @param ontology
	 * @return
	 */
	public static OWLOntologyClassWrapper getRootClass(OWLOntology ontology)
	{
		// The synthetic root wraps owl:Thing; it is built with a null class, which is then set.
		OWLOntologyClassWrapper root = new OWLOntologyClassWrapper(ontology, null);
		root.setWrappedClass(getOWLThing(ontology));

		List<OWLOntologyClassWrapper> wrappedClasses = new LinkedList<>();
		Map<OWLClass, OWLOntologyClassWrapper> map = new HashMap<>();

		// One wrapper per named class in the signature, skipping owl:Thing because the root
		// already stands for it; the map lets the second pass find a wrapper from its class.
		for (OWLClass c : ontology.getClassesInSignature())
		{

			if (c.isOWLThing())
				continue;

			OWLOntologyClassWrapper owlOntologyClassWrapper = new OWLOntologyClassWrapper(ontology, c);
			wrappedClasses.add(owlOntologyClassWrapper);
			map.put(c, owlOntologyClassWrapper);

		}

		for (OWLOntologyClassWrapper wrappedClass : wrappedClasses)
		{
			// Only asserted subclass axioms link wrappers. A top-level class has no axiom naming
			// owl:Thing as its parent, since assignAsSubclass never writes one.
			Set<OWLClassExpression> subClasses = wrappedClass.getWrappedClass().getSubClasses(ontology);

			for (OWLClassExpression ce : subClasses)
			{
				// Takes the first named class of each subclass expression; for a named subclass
				// that is the class itself.
				OWLClass next = ce.getClassesInSignature().iterator().next();
				wrappedClass.addChild(map.get(next));
			}
		}

		// After linking, wrappers whose getParent() is still null hang directly under the root, so
		// a class with no asserted superclass ends up one level below it.
		for (OWLOntologyClassWrapper wrapper : wrappedClasses)
		{
			if (wrapper.getParent() == null)
			{
				root.addChild(wrapper);
			}
		}

		return root;
	}

	/**
	 * Returns owl:Thing from a new manager's factory; OWL API entities compare by IRI, so it
	 * equals owl:Thing from any other factory.
	 */
	public static OWLClass getOWLThing(OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		return factory.getOWLThing();
	}

	/**
	 * Same pattern for owl:topObjectProperty, which serves as the synthetic root in
	 * getRootProperty and as the "no parent" value in assignAsSubObjectProperty.
	 */
	public static OWLObjectProperty getOWLTopObjectProperty(OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		return factory.getOWLTopObjectProperty();
	}

	/**
	 * Returns a simple view on the object properties
	 * 
	 * @param ontology
	 * @return
	 */
	public static OWLOntologyPropertyWrapper getRootProperty(OWLOntology ontology)
	{
		// Unlike getRootClass, the loop below filters nothing, so topObjectProperty also gets an
		// ordinary wrapper if it appears in the signature.
		OWLOntologyPropertyWrapper root = new OWLOntologyPropertyWrapper(ontology, getOWLTopObjectProperty(ontology));

		List<OWLOntologyPropertyWrapper> wrappedProperties = new LinkedList<>();
		Map<OWLObjectProperty, OWLOntologyPropertyWrapper> map = new HashMap<>();
		
		for (OWLObjectProperty prop : ontology.getObjectPropertiesInSignature())
		{
			
			OWLOntologyPropertyWrapper owlOntologyPropertyWrapper = new OWLOntologyPropertyWrapper(ontology,
					prop);
			wrappedProperties.add(owlOntologyPropertyWrapper);
			map.put(prop, owlOntologyPropertyWrapper);
		}

		for (OWLOntologyPropertyWrapper wrappedProperty : wrappedProperties)
		{
			// Children come from asserted SubObjectPropertyOf axioms, and the first named property
			// of each expression is linked.
			Set<OWLObjectPropertyExpression> subProperties = wrappedProperty.getWrappedProperty()
					.getSubProperties(ontology);
			for (OWLObjectPropertyExpression ce : subProperties)
			{
				OWLObjectProperty next = ce.getObjectPropertiesInSignature().iterator().next();
				wrappedProperty.addChild(map.get(next));
			}
		}

		// Wrappers whose getParent() is still null become direct children of the top-property
		// root.
		for (OWLOntologyPropertyWrapper wrapper : wrappedProperties)
		{
			if (wrapper.getParent() == null)
			{
				root.addChild(wrapper);
			}
		}

		return root;
	}

	/**
	 * Returns the ontology URI for a given ontology
	 * 
	 * @param ontology
	 */
	public static IRI getOntologyIRI(OWLOntology ontology)
	{

		// Every class, property and annotation property name this class builds is this IRI
		// followed by '#' and a local name.
		return ontology.getOntologyID().getOntologyIRI();

	}

	/**
	 * Creates a new class with given label
	 * 
	 * @param ontology
	 * @param className
	 * @return
	 */
	public static OWLClass createNewClass(OWLOntology ontology, String className)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		IRI classIri = IRI.create(getOntologyIRI(ontology).toString() + '#' + className);
		OWLClass owlClass = factory.getOWLClass(classIri);
		return owlClass;

	}

	/**
	 * Adds a given entity to an ontology
	 * 
	 * @param newClass
	 * @param ontology
	 */
	public static void addEntityToOntology(OWLEntity newClass, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// A declaration axiom puts a class with no other axioms into the signature; adding the
		// same declaration twice changes nothing, because the ontology holds its axioms as a set.
		OWLDeclarationAxiom declarationAxiom = factory.getOWLDeclarationAxiom(newClass);
		manager.addAxiom(ontology, declarationAxiom);
	}

	/**
	 * Assigns a class as a subclass of another one
	 * 
	 * @param parent
	 * @param child
	 * @param ontology
	 */
	public static void assignAsSubclass(OWLClass parent, OWLClass child, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// A null parent or owl:Thing means top level, so no axiom is written; getRootClass later
		// places such a child under its root because it has no parent.
		if (parent != null && !parent.equals(getOWLThing(ontology)))
		{
			OWLAxiom axiom = factory.getOWLSubClassOfAxiom(child, parent);
			AddAxiom addAxiom = new AddAxiom(ontology, axiom);
			manager.applyChange(addAxiom);
		}
	}

	/**
	 * Removes a class as child from a given parent
	 * 
	 * @param parent
	 * @param currentChild
	 * @param ontology
	 */
	public static void removeChildClass(OWLClass parent, OWLClass currentChild, OWLOntology ontology)
	{
		// Builds an axiom equal to the asserted one. Only an exact, unannotated
		// SubClassOf(currentChild, parent) matches, and nothing changes if it is absent.
		OWLAxiom originalAxiom = getFactory().getOWLSubClassOfAxiom(currentChild, parent);

		OWLOntologyChange chg = new RemoveAxiom(ontology, originalAxiom);
		// Apply the change
		getManager().applyChange(chg);
	}

	/**
	 * Assigns a property as a supproperty of another one
	 * 
	 * @param parent
	 * @param child
	 * @param ontology
	 */
	public static void assignAsSubObjectProperty(OWLObjectProperty parent, OWLObjectProperty child, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// A null parent or topObjectProperty means top level, so no sub-property axiom is written.
		if (parent != null && !parent.equals(getOWLTopObjectProperty(ontology)))
		{
			OWLAxiom axiom = factory.getOWLSubObjectPropertyOfAxiom(child, parent);
			AddAxiom addAxiom = new AddAxiom(ontology, axiom);
			manager.applyChange(addAxiom);
		}
	}

	/**
	 * Deletes a given entity from a given ontology
	 * 
	 * @param entity
	 * @param ontology
	 */
	public static void deleteEntitiyFromOntology(OWLEntity entity, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// The remover gathers removal changes for the axioms of this one ontology that reference
		// the entity; nothing changes until applyChanges runs.
		OWLEntityRemover remover = new OWLEntityRemover(manager, Collections.singleton(ontology));
		entity.accept(remover);
		manager.applyChanges(remover.getChanges());
	}

	/**
	 * Creates a new property given a label
	 * 
	 * @param ontology
	 * @param value
	 * @return
	 */
	public static OWLObjectProperty createNewProperty(OWLOntology ontology, String value)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// Same naming rule as createNewClass (namespace, '#', value); the property is not declared
		// by this call.
		IRI classIri = IRI.create(getOntologyIRI(ontology).toString() + '#' + value);
		OWLObjectProperty owlProperty = factory.getOWLObjectProperty(classIri);
		return owlProperty;
	}

	/**
	 * Creates a new, empty ontology with a given IRI
	 * 
	 * @param ontIri
	 * @return
	 */
	public static OWLOntology createOntology(String ontIri)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		// On OWLOntologyCreationException the stack trace is printed and null is returned.
		OWLOntology ontology = null;
		try
		{
			ontology = manager.createOntology(IRI.create(ontIri));
		}
		catch (OWLOntologyCreationException e)
		{
			e.printStackTrace();
		}
		return ontology;
	}

	/**
	 * Returns the list of annotations on an entity
	 * 
	 * @param classWithAnnos
	 * @param ontology
	 * @return
	 */
	public static List<OWLAnnotation> getAnnotationsOnEntity(OWLEntity classWithAnnos, OWLOntology ontology)
	{
		// Read from annotation assertions on the entity in this ontology only; the result is a new
		// list, so callers can delete annotations while looping over it.
		return new LinkedList<>(classWithAnnos.getAnnotations(ontology));
	}

	/**
	 * Create a new annotation as a data annotation
	 * 
	 * @param label
	 * @param value
	 * @param ontology
	 * @return
	 */
	public static OWLAnnotation createAnnotation(String label, String value, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// The annotation property sits in the ontology namespace with label as its fragment, e.g.
		// #MEDIE_NODE_CATEGORY, and every reader in this class matches it by that fragment alone.
		// The value is a plain string literal.
		OWLAnnotation owlAnnotation = factory.getOWLAnnotation(
				factory.getOWLAnnotationProperty(IRI.create(getOntologyIRI(ontology).toString() + '#' + label)),
				factory.getOWLLiteral(value));

		return owlAnnotation;
	}

	/**
	 * Adds a given annotation to a given entity
	 * 
	 * @param annotation
	 * @param classWithAnnos
	 * @param ontology
	 */
	public static void addAnnotationToEntity(OWLAnnotation annotation, OWLEntity classWithAnnos, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();
		// The assertion's subject is the entity's IRI, so the annotation belongs to whatever
		// entity carries that IRI; an identical assertion already present is not duplicated.
		OWLAxiom axiom = factory.getOWLAnnotationAssertionAxiom(classWithAnnos.getIRI(), annotation);
		manager.applyChange(new AddAxiom(ontology, axiom));
	}

	/**
	 * Get the domain classes of a given property
	 * 
	 * @param property
	 * @param ontology
	 * @return
	 */
	public static List<OWLClass> getClassesInDomain(OWLObjectProperty property, OWLOntology ontology)
	{
		// Domains come from asserted domain axioms; a union domain counts each of its classes, as
		// getClassesFromExpressions shows.
		Set<OWLClassExpression> domains = property.getDomains(ontology);
		return getClassesFromExpressions(domains.toArray(new OWLClassExpression[] {}));
	}

	/**
	 * Get the range classes of a given property
	 * 
	 * @param property
	 * @param ontology
	 * @return
	 */
	public static List<OWLClass> getClassesInRange(OWLObjectProperty property, OWLOntology ontology)
	{
		Set<OWLClassExpression> ranges = property.getRanges(ontology);
		return getClassesFromExpressions(ranges.toArray(new OWLClassExpression[] {}));
	}

	/**
	 * Add a class to the domain of a property, but only if does not already exist
	 * 
	 * @param property
	 * @param ontology
	 * @param cl
	 */
	public static void addClassToDomain(OWLObjectProperty property, OWLOntology ontology, OWLClass cl)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		OWLObjectPropertyDomainAxiom owlObjectPropertyDomainAxiom = factory
				.getOWLObjectPropertyDomainAxiom(property, cl);

		// There is no explicit existence check: because axioms are kept as a set, adding an
		// identical domain axiom again has no effect.
		manager.addAxiom(ontology, owlObjectPropertyDomainAxiom);
	}

	/**
	 * Add a class to the range of a property, but only if does not already exist
	 * 
	 * @param property
	 * @param ontology
	 * @param cl
	 */
	public static void addClassToRange(OWLObjectProperty property, OWLOntology ontology, OWLClass cl)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		OWLObjectPropertyRangeAxiom owlObjectPropertyRangeAxiom = factory.getOWLObjectPropertyRangeAxiom(property, cl);

		// As with domains, a repeated identical range axiom adds nothing.
		manager.addAxiom(ontology, owlObjectPropertyRangeAxiom);

	}

	/**
	 * Returns a data factory from a newly created manager
	 * 
	 * @return
	 */
	private static OWLDataFactory getFactory()
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		return factory;
	}

	private static OWLOntologyManager getManager()
	{
		// A new manager on every call, so in the toggle methods each add or remove goes through
		// its own instance.
		return OWLManager.createOWLOntologyManager();
	}

	/**
	 * Renames an entity of the ontology
	 * 
	 * @param entity
	 * @param ontology
	 * @param newIRI
	 */
	public static void renameEntity(OWLEntity entity, OWLOntology ontology, String newIRI)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLEntityRenamer renamer = new OWLEntityRenamer(manager, Collections.singleton(ontology));
		// changeIRI yields the changes that move the entity's axioms from its old IRI to newIRI;
		// newIRI is used as given, without the namespace prefix that createNewClass adds.
		List<OWLOntologyChange> changeIRI = renamer.changeIRI(entity, IRI.create(newIRI));
		manager.applyChanges(changeIRI);
	}

	/**
	 * Collects the properties that, for the given class, either branch into several range classes
	 * or carry the construction annotation, always with that class as their sole domain class.
	 */
	public static List<OWLObjectProperty> getConstructionProperties(OWLClass classWithAnnos, OWLOntology ontology)
	{
		List<OWLObjectProperty> constructionProperties = new LinkedList<>();

		List<OWLObjectProperty> properties = getAllObjectPropertiesInOntology(ontology);

		for (OWLObjectProperty prop : properties)
		{
			List<OWLClass> classesInDomain = getClassesInDomain(prop, ontology);
			// The class must be the single domain class, so a property whose domain lists
			// classWithAnnos and one other class is skipped. Example: domain {Finding} and range
			// {Left, Right} qualifies for Finding.
			if (classesInDomain.contains(classWithAnnos) && classesInDomain.size() == 1)
			{
				List<OWLClass> classesInRange = getClassesInRange(prop, ontology);

				// A range of more than one class or the explicit annotation each qualify on their
				// own; a property meeting both tests is added twice.
				if (classesInRange.size() > 1)
					constructionProperties.add(prop);

				if (isConstructionProperty(prop, ontology))
				{
					constructionProperties.add(prop);
				}

			}
		}

		return constructionProperties;

	}

	/**
	 * Flattens the wrapper tree from getRootProperty; the wrappers included depend on the root
	 * wrapper's getAllSubsumedChildren.
	 */
	private static List<OWLObjectProperty> getAllObjectPropertiesInOntology(OWLOntology ontology)
	{
		List<OWLObjectProperty> allProps = new LinkedList<>();

		OWLOntologyPropertyWrapper rootProperty = getRootProperty(ontology);

		Collection<OWLOntologyPropertyWrapper> allSubsumedChildren = rootProperty.getAllSubsumedChildren();

		for (OWLOntologyPropertyWrapper wrapper : allSubsumedChildren)
		{
			allProps.add(wrapper.getWrappedProperty());
		}

		return allProps;
	}

	public static void deleteAnnotationFromOntology(OWLAnnotation anno, OWLEntity owlClass, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

		// Only assertions whose subject is the entity's IRI are inspected. Each one whose
		// annotation equals anno, both property and value, is removed.
		Set<OWLAnnotationAssertionAxiom> annotationAssertionAxioms = ontology
				.getAnnotationAssertionAxioms(owlClass.getIRI());

		for (OWLAnnotationAssertionAxiom axiom : annotationAssertionAxioms)
		{
			if (axiom.getAnnotation().equals(anno))
			{
				manager.removeAxiom(ontology, axiom);
			}
		}

	}

	public static void removeClassFromRange(OWLObjectProperty property, OWLClass owlClass, OWLOntology ontology)
	{

		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

		Set<OWLObjectPropertyRangeAxiom> objectPropertyRangeAxioms = ontology.getObjectPropertyRangeAxioms(property);
		for (OWLObjectPropertyRangeAxiom axiom : objectPropertyRangeAxioms)
		{
			// The test is membership in the range expression's signature, so an axiom with union
			// range (A or B) is removed as a whole when A is removed, and B leaves the range with
			// it.
			if (axiom.getRange().getClassesInSignature().contains(owlClass))
			{
				manager.removeAxiom(ontology, axiom);
			}
		}

	}

	public static void removeClassFromDomain(OWLObjectProperty property, OWLClass owlClass, OWLOntology ontology)
	{

		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

		Set<OWLObjectPropertyDomainAxiom> objectPropertyDomainAxioms = ontology.getObjectPropertyDomainAxioms(property);
		for (OWLObjectPropertyDomainAxiom axiom : objectPropertyDomainAxioms)
		{
			// Same signature test as removeClassFromRange, applied to domain axioms.
			if (axiom.getDomain().getClassesInSignature().contains(owlClass))
			{
				manager.removeAxiom(ontology, axiom);
			}
		}

	}

	public static boolean isConstructionProperty(OWLObjectProperty property, OWLOntology ontology)
	{
		// Presence test only: the annotation value is ignored, and any assertion whose property
		// fragment is CONSTRUCTION_PROPERTY counts.
		Set<OWLAnnotationAssertionAxiom> annotationAssertionAxioms = property.getAnnotationAssertionAxioms(ontology);

		for (OWLAnnotationAssertionAxiom axiom : annotationAssertionAxioms)
		{
			OWLAnnotation annotation = axiom.getAnnotation();
			String fragment = annotation.getProperty().getIRI().getFragment();

			if (fragment.equals(ANNOTATION_CONSTRUCTION_PROPERTY))
			{
				return true;
			}
		}

		return false;
	}

	public static void setConstructionProperty(OWLObjectProperty property, OWLOntology ontology,
			boolean setConstructionProperty)
	{
		// Current state and requested state give four cases: already set, remove, add, or already
		// clear, which falls through with no change.
		boolean isConstructionProp = isConstructionProperty(property, ontology);

		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

		if (isConstructionProp && setConstructionProperty)
		{
			return;
		}
		else if (isConstructionProp && !setConstructionProperty)
		{
			// Turning the flag off removes every CONSTRUCTION_PROPERTY assertion on the property,
			// whatever its value.
			Set<OWLAnnotationAssertionAxiom> annotationAssertionAxioms = property
					.getAnnotationAssertionAxioms(ontology);

			for (OWLAnnotationAssertionAxiom axiom : annotationAssertionAxioms)
			{
				OWLAnnotation annotation = axiom.getAnnotation();
				String fragment = annotation.getProperty().getIRI().getFragment();

				if (fragment.equals(ANNOTATION_CONSTRUCTION_PROPERTY))
				{
					manager.removeAxiom(ontology, axiom);
				}
			}

			return;
		}
		else if (!isConstructionProp && setConstructionProperty)
		{
			// Turning it on stores the property's own IRI fragment as the value;
			// isConstructionProperty never reads that value.
			OWLAnnotation constructionAnnotation = OWLUtil.createAnnotation(ANNOTATION_CONSTRUCTION_PROPERTY,
					property.getIRI().getFragment(), ontology);
			OWLUtil.addAnnotationToEntity(constructionAnnotation, property, ontology);
		}

	}

	/**
	 * The definite construction property is the property whose range size > 1 and whose domain size == 1
	 * 
	 * @param property
	 * @param ontology
	 * @return
	 */
	public static boolean isDefiniteConstructionProperty(OWLObjectProperty property, OWLOntology ontology)
	{
		// Counts are named classes across all domain or range expressions. Example: domain Finding
		// and range (Left or Right) give 1 and 2, so true; a single range class gives false.
		if (getClassesInDomain(property, ontology).size() == 1 && getClassesInRange(property, ontology).size() > 1)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the configuration for irreflexive property
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIrreflexiveProperty(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{
		// Toggle pattern shared by the six characteristic setters. When the asserted state already
		// matches selection, nothing changes. Clearing removes every axiom of the matching type
		// that references the property, and setting adds one new axiom.
		if (property.isIrreflexive(ontology) && selection == false)
		{
			// getReferencingAxioms covers every axiom that mentions the property, so the
			// instanceof filter picks out the characteristic axioms.
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLIrreflexiveObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isIrreflexive(ontology) && selection == true)
		{
			OWLIrreflexiveObjectPropertyAxiom owlIrreflexiveObjectPropertyAxiom = getFactory()
					.getOWLIrreflexiveObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlIrreflexiveObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is reflexive or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setReflexiveProperty(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{
		// Reflexive and irreflexive are separate axiom types, so setting one never clears the
		// other.
		if (property.isReflexive(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLReflexiveObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isReflexive(ontology) && selection == true)
		{
			OWLReflexiveObjectPropertyAxiom owlReflexiveObjectPropertyAxiom = getFactory()
					.getOWLReflexiveObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlReflexiveObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is asymmetric or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIsAsymmetricProperty(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{
		// Asymmetric and symmetric are likewise independent axiom types here.
		if (property.isAsymmetric(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLAsymmetricObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isAsymmetric(ontology) && selection == true)
		{
			OWLAsymmetricObjectPropertyAxiom owlAsymmetricObjectPropertyAxiom = getFactory()
					.getOWLAsymmetricObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlAsymmetricObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is symmetric or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIsSymmetricProperty(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{
		if (property.isSymmetric(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLSymmetricObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isSymmetric(ontology) && selection == true)
		{
			OWLSymmetricObjectPropertyAxiom owlSymmetricObjectPropertyAxiom = getFactory()
					.getOWLSymmetricObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlSymmetricObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is transitive or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIsTransitiveProperty(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{

		// Only the transitivity axiom type is matched; other characteristics of the property stay
		// as they are.
		if (property.isTransitive(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLTransitiveObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isTransitive(ontology) && selection == true)
		{
			OWLTransitiveObjectPropertyAxiom owlTransitiveObjectPropertyAxiom = getFactory()
					.getOWLTransitiveObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlTransitiveObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is inverse functional or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIsInverseFunctionalProperty(OWLObjectProperty property, OWLOntology ontology,
			boolean selection)
	{
		// Inverse-functional axioms are a separate type, so a plain functional axiom on the
		// property is unaffected.
		if (property.isInverseFunctional(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLInverseFunctionalObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isInverseFunctional(ontology) && selection == true)
		{
			OWLInverseFunctionalObjectPropertyAxiom owlInverseFunctionalObjectPropertyAxiom = getFactory()
					.getOWLInverseFunctionalObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlInverseFunctionalObjectPropertyAxiom);
		}

	}

	/**
	 * Sets whether a property is functional or not
	 * 
	 * @param property
	 * @param ontology
	 * @param selection
	 */
	public static void setIsFunctional(OWLObjectProperty property, OWLOntology ontology, boolean selection)
	{
		// Matches only OWLFunctionalObjectPropertyAxiom, the counterpart of the inverse-functional
		// setter above.
		if (property.isFunctional(ontology) && selection == false)
		{
			Set<OWLAxiom> referencingAxioms = property.getReferencingAxioms(ontology);
			for (OWLAxiom axiom : referencingAxioms)
			{
				if (axiom instanceof OWLFunctionalObjectPropertyAxiom)
				{
					getManager().removeAxiom(ontology, axiom);
				}
			}
		}
		else if (!property.isFunctional(ontology) && selection == true)
		{
			OWLFunctionalObjectPropertyAxiom owlFunctionalObjectPropertyAxiom = getFactory()
					.getOWLFunctionalObjectPropertyAxiom(property);
			getManager().addAxiom(ontology, owlFunctionalObjectPropertyAxiom);
		}

	}

	/**
	 * Removes a property as child from a given parent
	 * 
	 * @param currentParent
	 * @param child
	 * @param ontology
	 */
	public static void removeChildProperty(OWLObjectProperty currentParent, OWLObjectProperty child,
			OWLOntology ontology)
	{

		// Removes an exact SubObjectPropertyOf(child, currentParent) if asserted. Links to
		// topObjectProperty are never written by assignAsSubObjectProperty, so removing one
		// changes nothing.
		OWLAxiom originalAxiom = getFactory().getOWLSubObjectPropertyOfAxiom(child, currentParent);

		OWLOntologyChange chg = new RemoveAxiom(ontology, originalAxiom);
		// Apply the change
		getManager().applyChange(chg);
	}

	public static boolean doesEntityExist(String newIRI, OWLOntology ontology)
	{
		// Expects a full IRI string, unlike getClassByIRI, which prepends the namespace; it is
		// true for an entity of any kind with that IRI, not only a class.
		return ontology.containsEntityInSignature(IRI.create(newIRI));
	}

	public static OWLClass getClassByIRI(String iriToCheck, OWLOntology ontology)
	{
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		OWLDataFactory factory = manager.getOWLDataFactory();

		// matches requires the whole string to fit the pattern, so after lower-casing only "thing"
		// in any letter case (Thing, THING) maps to owl:Thing; "Things" does not.
		if (iriToCheck.toLowerCase().matches("thing"))
			return getOWLThing(ontology);

		// Any other name becomes a class in the ontology namespace, so this never returns null and
		// does not check that the class exists.
		IRI classIri = IRI.create(OWLUtil.getOntologyIRI(ontology).toString() + '#' + iriToCheck);
		OWLClass owlClass = factory.getOWLClass(classIri);
		return owlClass;
	}

	/**
	 * A property is a "frame property", when it has no incoming classes, resulting in context specific information. The decision 'supported / not supported' propertyies are of such type. e.g
	 * --isSupported -> "supported"
	 * 
	 * @param wrappedProperty
	 * @param ontology
	 * @return
	 */
	public static boolean isFrameProperty(OWLObjectProperty wrappedProperty, OWLOntology ontology)
	{
		// Empty domain and non-empty range; a property with neither is not a frame property.
		if (getClassesInDomain(wrappedProperty, ontology).size() == 0
				&& getClassesInRange(wrappedProperty, ontology).size() > 0)
		{
			return true;
		}

		return false;

	}

	public static boolean isSubClassOf(OWLClass potentialSubClass, OWLClass potentialParent, OWLOntology ontology)
	{
		// Any class counts as a subclass of owl:Thing, even one absent from the ontology.
		if (potentialParent.isOWLThing())
			return true;

		// Follows asserted subclass links transitively; the start class is not part of the walk's
		// result, so a class is not its own subclass unless a cycle leads back to it.
		List<OWLClass> allSubsumedClasses = OWLUtil.getAllSubsumedClasses(potentialParent, ontology);
		return allSubsumedClasses.contains(potentialSubClass);
	}

	public static OWLAnnotation getMEDIENodeTypeAnnotation(OWLClass wrappedClass, OWLOntology ontology)
	{
		// Returns the first match in the collection's iteration order; when a class carries
		// several node-type annotations, which one is returned is not fixed.
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(wrappedClass, ontology);
		for (OWLAnnotation anno : annotationsOnEntity)
		{
			String type = anno.getProperty().getIRI().getFragment();

			if (type.equals(OWLUtil.MED_IE_NODE_TYPE))
			{
				return anno;
			}

		}

		return null;
	}

	public static OWLAnnotation getMEDIENodeCategoryAnnotation(OWLClass wrappedClass, OWLOntology ontology)
	{
		// Same first-match rule for the category annotation; the is*Class checks below read only
		// this one.
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(wrappedClass, ontology);
		for (OWLAnnotation anno : annotationsOnEntity)
		{
			String type = anno.getProperty().getIRI().getFragment();

			if (type.equals(OWLUtil.MED_IE_NODE_CATEGORY))
			{
				return anno;
			}

		}

		return null;
	}

	/**
	 * Get all medical attributes in an ontology
	 * 
	 * @param ontology
	 * @return
	 */
	public static List<OWLClass> getMedicalAttributes(OWLOntology ontology)
	{

		List<OWLClass> medicalAttributeClasses = new LinkedList<>();
		// Scans every class in the signature, top-level or nested alike.
		for (OWLClass oc : ontology.getClassesInSignature())
		{
			if (isMedicalAttributeClass(oc, ontology))
			{
				medicalAttributeClasses.add(oc);
			}
		}

		return medicalAttributeClasses;
	}

	public static List<OWLClass> getMedicalModalityClasses(OWLOntology ontology)
	{

		List<OWLClass> medicalModalityClasses = new LinkedList<>();
		for (OWLClass oc : ontology.getClassesInSignature())
		{
			if (isMedicalModalityClass(oc, ontology))
			{
				medicalModalityClasses.add(oc);
			}
		}

		return medicalModalityClasses;
	}

	public static boolean isMedicalModalityClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeTypeAnnotation = getMEDIENodeTypeAnnotation(oc, ontology);

		if (medieNodeTypeAnnotation == null)
		{
			return false;
		}

		if (medieNodeTypeAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeTypeAnnotation.getValue();
			// Node types are compared in upper case (MODALITY, VALUE), so a literal "modality"
			// does not make a modality class.
			return literal.getLiteral().equals(MODALITY);
		}

		return false;

	}

	public static boolean isMedicalAttributeClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Categories are stored lower-cased by the changeTo* and add*Root methods, so this
			// compares with "attribute". Only getLiteral() is compared, so datatype and language
			// tag do not matter.
			return literal.getLiteral().equals(ATTRIBUTE.toLowerCase());
		}

		return false;

	}

	public static boolean isMedicalTemplateClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Compares with "template", the category given to the Templates root and by
			// changeToTemplate.
			return literal.getLiteral().equals(TEMPLATE.toLowerCase());
		}

		return false;

	}

	public static boolean isMedicalDictionaryClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Compares with "dictionary", as set by addDictionaryRoot and changeToDictionary.
			return literal.getLiteral().equals(DICTIONARY.toLowerCase());
		}

		return false;

	}

	public static boolean isMedicalPropertyClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Compares with "property", the category of the Properties root.
			return literal.getLiteral().equals(PROPERTY.toLowerCase());
		}

		return false;
	}

	public static boolean isMedicalPostprocessingClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Compares with "postprocessing", as set by addPostprocessingRoot and
			// changeToPostProcessing.
			return literal.getLiteral().equals(POSTPROCESSING.toLowerCase());
		}

		return false;

	}

	public static boolean isMedicalStructureClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeCategoryAnnotation = getMEDIENodeCategoryAnnotation(oc, ontology);

		if (medieNodeCategoryAnnotation == null)
		{
			return false;
		}

		if (medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeCategoryAnnotation.getValue();
			// Compares with "structure", the category of the terminology root and of
			// changeToStructure.
			return literal.getLiteral().equals(STRUCTURE.toLowerCase());
		}

		return false;

	}

	public static boolean isMedicalValueClass(OWLClass oc, OWLOntology ontology)
	{
		OWLAnnotation medieNodeTypeAnnotation = getMEDIENodeTypeAnnotation(oc, ontology);

		if (medieNodeTypeAnnotation == null)
		{
			return false;
		}

		if (medieNodeTypeAnnotation.getValue() instanceof OWLLiteral)
		{
			OWLLiteral literal = (OWLLiteral) medieNodeTypeAnnotation.getValue();
			// Node type "VALUE" must match exactly, upper case included.
			return literal.getLiteral().equals(VALUE);
		}

		return false;

	}

	/**
	 * Returns all synonymsfor a given class
	 * 
	 * @param owlClass
	 * @param ontology
	 * @return
	 */
	public static List<String> getManifestationsAsRegexList(OWLClass owlClass, OWLOntology ontology)
	{
		// Result order: quoted Manifestation texts, then raw Regex texts, then the same two kinds
		// gathered from linked templates.
		List<String> manifestationsList = new LinkedList<>();

		// Manifestation texts are literal phrases wrapped with Pattern.quote, e.g. a.b becomes
		// \Qa.b\E, so the dot matches only a dot.
		manifestationsList.addAll(getAllManifestationsOnClass(owlClass, ontology));

		// Regex annotations already hold patterns and pass through unchanged.
		manifestationsList.addAll(getAllRegexFromClass(owlClass, ontology));

		manifestationsList.addAll(getManifestationsFromTemplatesOnClass(owlClass, ontology));

		return manifestationsList;

	}

	public static List<String> getSynonyms(OWLClass owlClass, OWLOntology ontology)
	{
		// Returns the same list as getManifestationsAsRegexList, so synonyms come back as regular
		// expressions, with literal phrases quoted.
		return OWLUtil.getManifestationsAsRegexList(owlClass, ontology);
	}

	/**
	 * Collects the manifestations of all template classes linked to a class
	 * 
	 * @param owlClass
	 * @param ontology
	 * @return
	 */
	private static Collection<? extends String> getManifestationsFromTemplatesOnClass(OWLClass owlClass,
			OWLOntology ontology)
	{
		// Seeds the path set with the start class, so a template that links back to it is not
		// expanded.
		return getManifestationsFromTemplatesOnClass(owlClass, ontology,
				new HashSet<>(Collections.singleton(owlClass)));
	}

	private static Collection<? extends String> getManifestationsFromTemplatesOnClass(OWLClass owlClass,
			OWLOntology ontology, Set<OWLClass> onPath)
	{
		List<String> manifestations = new ArrayList<>();

		List<OWLAnnotation> annosOfType = getAllAnnotationsOfType(ANNOTATION_TEMPLATE, owlClass, ontology);

		for (OWLAnnotation anno : annosOfType)
		{
			// The literal is taken as a class name in the ontology namespace. getClassByIRI never
			// returns null, so an unknown name yields a class with no annotations that contributes
			// nothing, and a non-literal annotation value fails the cast.
			OWLClass classByIRI = getClassByIRI(((OWLLiteral) anno.getValue()).getLiteral(), ontology);

			// onPath holds the classes on the current recursion chain; add returns false for one
			// already on it, which stops cycles such as A, then B, then A again.
			if (classByIRI != null && onPath.add(classByIRI))
			{
				manifestations.addAll(getAllManifestationsOnClass(classByIRI, ontology));
				manifestations.addAll(getAllRegexFromClass(classByIRI, ontology));
				manifestations.addAll(getManifestationsFromTemplatesOnClass(classByIRI, ontology, onPath));
				// Removing after the recursion makes this a path set rather than a visited set, so
				// a template reached through two different chains is expanded each time and its
				// texts appear twice.
				onPath.remove(classByIRI);
			}

		}

		return manifestations;
	}

	public static List<OWLAnnotation> getAllAnnotationsOfType(String key, OWLEntity owlClass, OWLOntology ontology)
	{
		List<OWLAnnotation> annosOfType = new ArrayList<>();
		for (OWLAnnotation anno : getAnnotationsOnEntity(owlClass, ontology))
		{
			// The match is on the annotation property's fragment only, ignoring the namespace, and
			// is case-sensitive.
			if (anno.getProperty().getIRI().getFragment().equals(key))
			{
				annosOfType.add(anno);
			}
		}

		return annosOfType;
	}

	private static Collection<? extends String> getAllRegexFromClass(OWLClass owlClass, OWLOntology ontology)
	{
		List<String> manifestations = new LinkedList<>();

		// "Regex" and "Manifestation" are matched with exactly this capitalisation.
		List<OWLAnnotation> annosOfType = getAllAnnotationsOfType("Regex", owlClass, ontology);

		for (OWLAnnotation anno : annosOfType)
		{
			manifestations.add(((OWLLiteral) anno.getValue()).getLiteral());
		}

		return manifestations;

	}

	private static Collection<? extends String> getAllManifestationsOnClass(OWLClass owlClass, OWLOntology ontology)
	{
		List<String> manifestations = new LinkedList<>();

		List<OWLAnnotation> annosOfType = getAllAnnotationsOfType("Manifestation", owlClass, ontology);

		for (OWLAnnotation anno : annosOfType)
		{
			manifestations.add(Pattern.quote(((OWLLiteral) anno.getValue()).getLiteral()));
		}

		return manifestations;
	}

	/**
	 * For a given attribute, return all child classes that are of type value
	 * 
	 * @param ontology
	 * @param attribute
	 * @return
	 */
	public static List<OWLClass> getMedicalValuesForAttribute(OWLOntology ontology, OWLClass attribute)
	{
		// Only direct asserted subclasses are checked; grandchildren are left out even when they
		// are value classes.
		List<OWLClass> children = OWLUtil
				.getClassesFromExpressions(attribute.getSubClasses(ontology).toArray(new OWLClass[] {}));

		List<OWLClass> valueChildren = new LinkedList<OWLClass>();
		for (OWLClass oc : children)
		{
			if (OWLUtil.isMedicalValueClass(oc, ontology))
			{
				valueChildren.add(oc);
			}
		}

		return valueChildren;
	}

	public static void setSingletonAttribute(OWLClass wrappedClass, OWLOntology ontology, boolean isSingleton)
	{
		// Existing markers are removed first, so at most one singleton annotation remains;
		// getAllAnnotationsOfType returns a new list, so the deletions do not disturb the loop.
		List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType(OWLUtil.MED_IE_SINGLETON,
				wrappedClass, ontology);
		for (OWLAnnotation anno : allAnnotationsOfType)
		{
			OWLUtil.deleteAnnotationFromOntology(anno, wrappedClass, ontology);
		}

		if (isSingleton)
		{
			// The stored value is the string "true"; isSingleton checks only that the annotation
			// exists, so the value is never read back.
			OWLAnnotation anno = OWLUtil.createAnnotation(OWLUtil.MED_IE_SINGLETON, String.valueOf(Boolean.TRUE),
					ontology);
			OWLUtil.addAnnotationToEntity(anno, wrappedClass, ontology);
		}

	}

	public static boolean isSingleton(OWLClass wrappedClass, OWLOntology ontology)
	{
		if (OWLUtil.getAllAnnotationsOfType(OWLUtil.MED_IE_SINGLETON, wrappedClass, ontology).size() > 0)
			return true;

		return false;
	}

	public static Collection<? extends OWLClass> getMedicalStructureNodes(OWLOntology ontology)
	{

		List<OWLClass> medicalStructureClasses = new LinkedList<>();
		for (OWLClass oc : ontology.getClassesInSignature())
		{
			if (isMedicalStructureClass(oc, ontology))
			{
				medicalStructureClasses.add(oc);
			}
		}

		return medicalStructureClasses;
	}

	/**
	 * Sets the display name on an entity, replacing any existing one
	 * 
	 * @param entity
	 * @param ontology
	 * @param text
	 */
	public static void setDisplayName(OWLEntity entity, OWLOntology ontology, String text)
	{

		// Each existing display name is removed before the new one is added, which leaves exactly
		// one.
		List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType(OWLUtil.MED_IE_DISPLAYNAME, entity,
				ontology);

		allAnnotationsOfType
				.forEach(anno -> OWLUtil.deleteAnnotationFromOntology(anno, entity, ontology));

		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_DISPLAYNAME, text, ontology);
		OWLUtil.addAnnotationToEntity(annotation, entity, ontology);

	}

	public static String getDisplayName(OWLEntity entity, OWLOntology ontology)
	{
		List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType(OWLUtil.MED_IE_DISPLAYNAME, entity,
				ontology);

		// Without a display name the IRI fragment is used, e.g. Fever for ...#Fever; with several,
		// the first in iteration order wins.
		if (allAnnotationsOfType.size() != 0)
		{
			OWLLiteral literal = (OWLLiteral) allAnnotationsOfType.get(0).getValue();
			return literal.getLiteral();
		}

		return entity.getIRI().getFragment();
	}

	/**
	 * Creates a new ontology and adds the root nodes for templates, dictionaries, postprocessing, terminology and
	 * properties
	 * 
	 * @param ontIri
	 */
	public static OWLOntology createMedOntology(String ontIri)
	{

		// The roots are created in a fixed order; each is a named class in the ontology namespace
		// marked by a MEDIE_NODE_CATEGORY annotation.
		OWLOntology ontology = createOntology(ontIri);

		addTemplateRootNode(ontology);
		addDictionaryRoot(ontology);
		addPostprocessingRoot(ontology);
		addTerminologyRoot(ontology);
		addPropertiesNode(ontology);

		return ontology;

	}

	private static void addTemplateRootNode(OWLOntology ontology)
	{
		// The class Templates gets category "template"; the declaration and the annotation are
		// independent axioms, so their order does not matter.
		OWLClass templateRoot = createNewClass(ontology, "Templates");
		OWLAnnotation annotation = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.TEMPLATE.toLowerCase(), ontology);
		addEntityToOntology(templateRoot, ontology);
		addAnnotationToEntity(annotation, templateRoot, ontology);

	}

	private static void addPropertiesNode(OWLOntology ontology)
	{
		OWLClass propertiesRoot = createNewClass(ontology, "Properties");
		OWLAnnotation annotation = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.PROPERTY.toLowerCase(), ontology);
		addEntityToOntology(propertiesRoot, ontology);
		addAnnotationToEntity(annotation, propertiesRoot, ontology);

		// Default Property entries come from a bundled resource. readPropertiesFromDefaultFile
		// returns an empty set when the resource is absent, and the loop then adds nothing.
		Properties properties = OWLUtil.readPropertiesFromDefaultFile();
		if(properties == null)
		{
			return;
		} 
		
		Enumeration e = properties.propertyNames();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val =  properties.getProperty(key);
			
			// The annotations are re-read for every key, so entries added earlier in this loop
			// take part in the check. Repeated calls, as from addMedicalRootNodesIfNecessary, keep
			// the first value stored for a key, and a later value for that key is not added.
			List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType("Property", propertiesRoot, ontology);
			boolean exists = false;
			for(OWLAnnotation anno : allAnnotationsOfType)
			{
				OWLLiteral owlLiteral = (OWLLiteral) anno.getValue();
				String property = owlLiteral.getLiteral();
				// An entry is matched by its text before the first '=', so a stored lang=de blocks
				// key lang whatever its new value.
				if(property.split("=")[0].equals(key))
				{
					exists = true;
					break;
				}
			}
			
			if(!exists)
			{
				// Stored as one literal, key=val, on the Properties root.
				OWLAnnotation createAnnotation = OWLUtil.createAnnotation("Property", key + "=" + val, ontology);
				OWLUtil.addAnnotationToEntity(createAnnotation, propertiesRoot, ontology);
			}
		}

	}

	/**
	 * Read properties from an optional file
	 */
	public static Properties readPropertiesFromDefaultFile()
	{

		Properties prop = new Properties();
		// Looked up through ApplicationUtil by bundle resource path rather than from the file
		// system.
		InputStream input = ApplicationUtil.getBundleRessourceAsStream("/ressources/default.properties");

		// A missing resource yields an empty Properties object, never null.
		if(input == null)
			return prop;
		
		try
		{

			// load a properties file
			prop.load(input);

		}
		catch (IOException ex)
		{
			// A read failure is only printed; entries loaded before the error can remain in prop.
			ex.printStackTrace();
		}
		finally
		{
			// The stream is closed whether loading succeeded or not, and a close failure is only
			// printed.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return prop;

	}

	private static void addDictionaryRoot(OWLOntology ontology)
	{
		// The class Dictionaries gets category "dictionary".
		OWLClass dictRoot = createNewClass(ontology, "Dictionaries");
		OWLAnnotation annotationDict = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.DICTIONARY.toLowerCase(), ontology);
		addEntityToOntology(dictRoot, ontology);
		addAnnotationToEntity(annotationDict, dictRoot, ontology);

	}

	/**
	 * Adds the root class for postprocessing
	 * 
	 * @param ontology
	 */
	private static void addPostprocessingRoot(OWLOntology ontology)
	{
		OWLClass postProcRoot = createNewClass(ontology, "Postprocessing");
		OWLAnnotation annotationPostProc = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.POSTPROCESSING.toLowerCase(), ontology);
		addEntityToOntology(postProcRoot, ontology);
		addAnnotationToEntity(annotationPostProc, postProcRoot, ontology);

		// Besides its category, the postprocessing root gets node type BOOLEAN, upper case like
		// the other node types.
		OWLAnnotation annotationAtt = createAnnotation(OWLUtil.MED_IE_NODE_TYPE, "BOOLEAN", ontology);
		addAnnotationToEntity(annotationAtt, postProcRoot, ontology);

	}

	/**
	 * Adds the root class for the main ontology
	 * 
	 * @param ontology
	 */
	private static void addTerminologyRoot(OWLOntology ontology)
	{
		// The terminology root is named after the fragment of the ontology IRI, so its name
		// depends on the IRI given to createMedOntology; its category is "structure".
		OWLClass termRoot = createNewClass(ontology, ontology.getOntologyID().getOntologyIRI().getFragment());
		OWLAnnotation annotationStructure = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.STRUCTURE.toLowerCase(), ontology);
		// Annotating before declaring works, because both are independent axioms in the ontology's
		// set.
		addAnnotationToEntity(annotationStructure, termRoot, ontology);
		addEntityToOntology(termRoot, ontology);

	}

	/**
	 * The changeTo* methods add a category without removing an existing one, so a class changed
	 * twice carries two categories, and the is*Class checks see whichever one
	 * getMEDIENodeCategoryAnnotation finds first.
	 */
	public static void changeToTemplate(OWLClass newClass, OWLOntology ontology)
	{
		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.TEMPLATE.toLowerCase(), ontology);
		OWLUtil.addAnnotationToEntity(annotation, newClass, ontology);
	}

	public static void changeToDictionary(OWLClass newClass, OWLOntology ontology)
	{
		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.DICTIONARY.toLowerCase(), ontology);
		OWLUtil.addAnnotationToEntity(annotation, newClass, ontology);
	}

	public static void changeToPostProcessing(OWLClass newClass, OWLOntology ontology)
	{
		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.POSTPROCESSING.toLowerCase(), ontology);
		// Same pair as addPostprocessingRoot: category "postprocessing" plus node type BOOLEAN.
		OWLAnnotation annotationAtt = createAnnotation(OWLUtil.MED_IE_NODE_TYPE, "BOOLEAN", ontology);
		OWLUtil.addAnnotationToEntity(annotation, newClass, ontology);
		OWLUtil.addAnnotationToEntity(annotationAtt, newClass, ontology);
	}

	public static void changeToAttribut(OWLClass newClass, OWLOntology ontology)
	{
		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.ATTRIBUTE.toLowerCase(), ontology);
		OWLUtil.addAnnotationToEntity(annotation, newClass, ontology);

	}

	public static void changeToStructure(OWLClass newClass, OWLOntology ontology)
	{
		OWLAnnotation annotation = OWLUtil.createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY,
				OWLUtil.STRUCTURE.toLowerCase(), ontology);
		OWLUtil.addAnnotationToEntity(annotation, newClass, ontology);
	}

	public static Collection<? extends OWLClass> getMedicalTemplateNodes(OWLOntology ontology)
	{
		List<OWLClass> medicalTemplateClasses = new LinkedList<>();
		for (OWLClass oc : ontology.getClassesInSignature())
		{
			if (isMedicalTemplateClass(oc, ontology))
			{
				medicalTemplateClasses.add(oc);
			}
		}

		return medicalTemplateClasses;
	}

	/**
	 * Returns every UNIT literal on the attribute, or an empty list when there are none; a
	 * non-literal value fails the cast.
	 */
	public static List<String> getUnitOfNumberAttribute(OWLClass attribute, OWLOntology ontology)
			throws IllegalArgumentException
	{
		List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType(OWLUtil.UNIT, attribute, ontology);

		List<String> units = allAnnotationsOfType.stream()
				.map(anno -> ((OWLLiteral) anno.getValue()).getLiteral())
				.collect(Collectors.toList());

		return units;
	}

	/**
	 * Get the assigned script
	 * 
	 * @param classWithAnnos
	 * @param ontology
	 * @return
	 */
	public static String getAssignedScript(OWLClass classWithAnnos, OWLOntology ontology)
	{
		// POSTPROCESSING serves here as the annotation property holding the script text, apart
		// from its lower-case use as a category value.
		List<OWLAnnotation> allAnnotationsOfType = OWLUtil.getAllAnnotationsOfType(OWLUtil.POSTPROCESSING,
				classWithAnnos, ontology);

		// null when no script is assigned; with several, the first in iteration order is returned.
		if (allAnnotationsOfType.size() == 0)
			return null;

		OWLAnnotation owlAnnotation = allAnnotationsOfType.get(0);
		OWLLiteral owlLiteral = (OWLLiteral) owlAnnotation.getValue();
		return owlLiteral.getLiteral();

	}

	/**
	 * Add different categories to attach terminology as subnodes
	 * 
	 * @param ontology
	 */
	public static void addMedicalRootNodesIfNecessary(OWLOntology ontology)
	{
		// On an ontology that already has the roots, nothing new is added for the fixed roots,
		// because identical declaration and annotation axioms are already in the set;
		// addPropertiesNode adds only missing Property keys.
		addPostprocessingRoot(ontology);
		addTerminologyRoot(ontology);
		addDictionaryRoot(ontology);
		addTemplateRootNode(ontology);
		addPropertiesNode(ontology);
	}

	/**
	 * Returns the templates that are attached to a currently selected medical attribute Templates are modeled in the same ontology as all other classes
	 * 
	 * @param owlClass
	 * @param ontology
	 * @return
	 */
	public static Collection<OWLClass> getTemplatesOnClass(OWLClass owlClass, OWLOntology ontology)
	{
		List<OWLClass> classes = new ArrayList<>();

		// Template links are TEMPLATE annotations whose literal is a class's local name.
		List<OWLAnnotation> annosOfType = OWLUtil.getAllAnnotationsOfType(ANNOTATION_TEMPLATE, owlClass, ontology);
		for (OWLAnnotation anno : annosOfType)
		{
			String className = ((OWLLiteral) anno.getValue()).getLiteral();
			// Resolved with getClassForName, which scans the signature and returns null for
			// unknown names, so dangling links are dropped here; the manifestation collection
			// resolves the same literal with getClassByIRI instead.
			OWLClass classByIRI = getClassForName(className, ontology);
			if (classByIRI != null)
			{
				classes.add(classByIRI);
			}
		}

		return classes;
	}

	/**
	 * Manifests all terminology paths to their operational variant The Attribute -> Template -> Value will be folded from Attribute -> ... -> Value
	 * @param ontology 
	 */
	public static void expandTerminology(OWLOntology ontology)
	{
		// Attributes are classes with category "attribute"; each one's templates are folded into
		// direct subclasses of the attribute.
		List<OWLClass> attributes = getMedicalAttributes(ontology);

		for (OWLClass attribute : attributes)
		{

			Collection<OWLClass> templatesOnClass = getTemplatesOnClass(attribute, ontology);

			for (OWLClass template : templatesOnClass)
			{

				// All descendants of the template, breadth first. A class reached through two
				// parents appears twice, but both passes build the same IRI and equal axioms, so
				// the ontology is unchanged by the second.
				List<OWLClass> values = getAllSubsumedClasses(template, ontology);

				for (OWLClass value : values)
				{

					// Example: attribute Size and value Large give the class #Size_Large in the
					// ontology namespace.
					OWLClass expandedValue = OWLUtil.createNewClass(ontology,
							attribute.getIRI().getFragment() + "_" + value.getIRI().getFragment());
					
					// Category "choice" is not one of this class's constants, so none of the
					// is*Class checks recognises the expanded classes.
					OWLAnnotation nodeType = createAnnotation(OWLUtil.MED_IE_NODE_CATEGORY, "choice", ontology);
					addAnnotationToEntity(nodeType, expandedValue, ontology);

					// The value's display name, or its fragment when it has none, is copied onto
					// the new class.
					setDisplayName(expandedValue, ontology, getDisplayName(value, ontology));

					// Only Regex annotations are copied; the value's Manifestation texts are not
					// carried over.
					for (String regex : getAllRegexFromClass(value, ontology))
					{
						OWLAnnotation newRegex = createAnnotation("Regex",regex , ontology);
						OWLUtil.addAnnotationToEntity(newRegex, expandedValue, ontology);
					}
					
					
					// The SubClassOf axiom is what puts the new class into the signature; no
					// separate declaration is added.
					assignAsSubclass(attribute, expandedValue, ontology);
				}

			}
			
			// Once this attribute's templates are expanded, its TEMPLATE links are removed, so a
			// second run finds no templates and adds nothing for it.
			List<OWLAnnotation> annotations = getAllAnnotationsOfType(ANNOTATION_TEMPLATE, attribute, ontology);
			for(OWLAnnotation annotation : annotations)
			{
				deleteAnnotationFromOntology(annotation, attribute, ontology);
			}

		}

	}

	/**
	 * Creates a copy of a given ontology. --> CAN be used for comparison of two OWLOntologies
	 * @param ontology
	 * @return
	 * @throws OWLOntologyCreationException 
	 */
	public static OWLOntology copyOntology(OWLOntology ontology) throws OWLOntologyCreationException
	{
		OWLOntologyManager tempMgr = OWLManager.createOWLOntologyManager();
		// A new manager owns the copy, which keeps the same ontology ID; changes to the copy's
		// axiom set leave the source ontology untouched.
		OWLOntology tempOntology = tempMgr.createOntology(ontology.getOntologyID());
		// Only axioms are transferred; ontology annotations and import declarations are not axioms
		// and are not copied.
		tempMgr.addAxioms(tempOntology, ontology.getAxioms()); 
		return tempOntology;
	}


}
