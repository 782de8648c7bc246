/*
 * Starts the app's activity with VerificacionPlugin registered before the base onCreate runs, and
 * answers false to abreSobreElBloqueo.
 */
package co.zalnero.tienda;

import android.os.Bundle;

import co.zalnero.nativo.ActividadZalneRo;

public class MainActivity extends ActividadZalneRo {

  @Override
  public void onCreate(Bundle instanciaGuardada) {
    registerPlugin(VerificacionPlugin.class);
    super.onCreate(instanciaGuardada);
  }

  @Override
  protected boolean abreSobreElBloqueo() {
    return false;
  }
}
