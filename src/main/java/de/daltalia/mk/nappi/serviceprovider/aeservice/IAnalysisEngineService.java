package de.daltalia.mk.nappi.serviceprovider.aeservice;

/**
 * Lets a provider name which analysis engine class it offers.
 */
public interface IAnalysisEngineService {

  /**
   * @return Class of the AnalysisEngine that this service represents
   */
  public abstract Class<?> getAnalysisEngine();

  /**
   * @return canonical name of the AnalysisEngine class; tells engines of different repositories apart
   */
  public default String getCanonicalEngineName() {
    return getAnalysisEngine().getCanonicalName();
  }

}
