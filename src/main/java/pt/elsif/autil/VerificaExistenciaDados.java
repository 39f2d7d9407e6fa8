/*
 * Checks, off the UI thread, whether the local company database holds rows in the tables a given
 * screen depends on, and hands one boolean to a listener. Each public Verifica method starts a
 * fresh verif task with a short code string. onPreExecute shows a blocking progress dialog,
 * doInBackground runs a count(*) on each table tied to that code, and onPostExecute closes the
 * dialog and passes the result to the listener stored by setOnVerificadoListener. Codes that match
 * no branch are answered with true without touching the database.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Objectivo:
 *  1. Verificar se a Shema De BaseDados ja possui dados
 *  2. Fornecer resultado via HotListener setOnVerificadoListener
 */
public class VerificaExistenciaDados 
{
    /**
     * Keeps the context that both shows the progress dialog and opens DB_Empresa. It also stores
     * this object in thisInstance so the inner task can read the listener when it finishes.
     */
    public VerificaExistenciaDados(Context ctx)
    {
        mctx = ctx;
        thisInstance = this;
    }
    
    /**
     * Must be able to host a dialog, since ProgressDialog.show is given this context.
     */
    Context mctx;
    VerificaExistenciaDados thisInstance;
    
    //Interface para HotListener
    public interface onVerificadoListener
    {
        /**
         * Called on the UI thread from onPostExecute. It gets true when every table checked for
         * the requested code has at least one row.
         */
        public void onVerificado(boolean verificado);
    }

    /**
     * Read only when a task completes, so it may be set after a Verifica call as long as that
     * happens before the task ends. While it is null, results are dropped.
     */
    private onVerificadoListener onVerificado = null;

    public void setOnVerificadoListener(onVerificadoListener l)
    {
        onVerificado = l;
    }
    
    /**
     * Code "T" shares its branch with "I": both require ProdutosInventario and
     * ProdutosInventarioTabelas to be non-empty.
     */
    public void VerificaTransferencias()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="T";
        v.execute(params);
    }

    public void VerificaInventario()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="I";
        v.execute(params);
    }
    /**
     * Code "DF" requires rows in Produtos, Fornecedores and TabTipoMov.
     */
    public void VerificaDocFor()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="DF";
        v.execute(params);
    }

    /**
     * Code "DC" requires rows in Produtos, Clientes and TabTipoMov.
     */
    public void VerificaDocCli()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="DC";
        v.execute(params);
    }

    /**
     * Code "CO" checks only ParamGeral.
     */
    public void VerificaConsultas()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="CO";
        v.execute(params);
    }

    /**
     * Code "OB" requires rows in ParamGeral, Clientes, TabTipoObra, TabMaquinas, TabFasesObra,
     * TabAutos and TabSeccoesObra.
     */
    public void VerificaObras()
    {
        verif v = new verif();
        String params[] = new String[1];
        params[0]="OB";
        v.execute(params);
    }

    
    /**
     * Each Verifica call builds a new instance, because an AsyncTask can be executed only once.
     * Two overlapping calls therefore show two dialogs and report twice to the same listener.
     */
    private class verif extends AsyncTask<String, Void, Boolean>
    {
        /** Each task's own dialog: onPreExecute assigns it, and onPostExecute dismisses it. */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work. The final true makes the dialog
            // indeterminate, since no progress is published.
            dialog = ProgressDialog.show(mctx, "Aguarde por Favor!",
                    "Verificando Exist\u00eancia de Dados", true);
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            // Starts false. Any branch that never reaches its final assignment therefore returns
            // false, and so does an exception thrown by a branch's last query.
            boolean res=false;
            String Funcao = params[0];

            if(  (Funcao.equals("T")) || (Funcao.equals("I"))  )
            {
                //So verifica para TRF e Inventario
                boolean b=true;
                //Verificar Inventario
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    // count(*) without GROUP BY always yields exactly one row, so moveToFirst
                    // succeeds and b drops to false only when the table is empty. Each query opens
                    // its own DB_Empresa connection and closes it after reading.
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from ProdutosInventario", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    // A failure here, such as a missing table or a database that will not open,
                    // counts as "no data" for this code.
                    e.printStackTrace();
                    b = false;
                }
                //Verificar InventarioTabelas
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from ProdutosInventarioTabelas", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }
                    // Combines both checks. For example, 12 inventory rows and 0 table rows leave
                    // b false, so res is false. An exception in this second query skips the
                    // assignment, and res stays at its initial false.
                    res= b;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(Funcao.equals("DF"))
            {
                //Documentos A Fornecedor
                boolean b=true;
                //Verificar Produtos
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    // The three DF queries each clear b on an empty table or an exception. Only
                    // after the third query succeeds is b copied to res.
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from Produtos", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar Fornecedores
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from Fornecedores", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar TabTipoMov
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabTipoMov", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }
                    // Reached only if the TabTipoMov query did not throw. Otherwise res keeps its
                    // initial false.
                    res= b;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(Funcao.equals("DC"))
            {
                boolean b=true;
                //Documentos A Cliente
                //Verificar Produtos
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    // Same pattern as DF, with Clientes in place of Fornecedores.
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from Produtos", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar Clientes
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from Clientes", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar TabTipoMov
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabTipoMov", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }
                    // An exception in the TabTipoMov query leaves res false. Otherwise res is true
                    // only if all three counts were above zero.
                    res= b;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(Funcao.equals("CO"))
            {
                //Consultas
                boolean b=true;
                //Verificar ParamGeral
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    // CO runs a single query, so the result is set inside this block rather than
                    // after a chain of checks.
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from ParamGeral", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                        
                        // For example, 3 ParamGeral rows give true, and 0 rows give false.
                        res= b;
                    } else {
                        // If rawQuery returned no cursor, CO reports true even though nothing was
                        // counted.
                        res= true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(Funcao.equals("OB"))
            {
                boolean b=true;
                //Documentos Obras
                //Verificar ParamGeral
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    // OB chains seven checks. Any empty table or exception among the first six
                    // only clears b, and the final TabSeccoesObra query decides whether b reaches
                    // res.
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from ParamGeral", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar Clientes
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from Clientes", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }

                //Verificar TabTipoObra
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabTipoObra", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar TabMaquinas
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabMaquinas", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }

                //Verificar TabFasesObra
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabFasesObra", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar TabAutos
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabAutos", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                //Verificar TabSeccoesObra
                try {
                    DB_Empresa db_recurso = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                    db_recurso.open();
                    Cursor cc = db_recurso.Database().rawQuery("Select count(*) as conta from TabSeccoesObra", null);
                    if (cc != null) {
                        if (cc.moveToFirst() && cc.getInt(cc.getColumnIndex("conta")) == 0) {
                            b = false;
                        }
                        cc.close();
                        db_recurso.close();
                    }
                    // Set only when the last query succeeds. For example, six non-empty tables
                    // followed by an exception here still return false.
                    res= b;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Codes matching no branch are treated as having data.
                res=true;
            }

            // The boxed Boolean delivered to onPostExecute.
            return res;
        }

        @Override
        protected void onPostExecute(Boolean b)
        {
            // Runs on the UI thread and dismisses this task's dialog before the listener is told.
            dialog.dismiss();

            // The listener is looked up now, not when the task started, so whatever listener is
            // set at completion is the one called.
            if(thisInstance.onVerificado!=null)
            {
                //Notificar o listener com o resultado da verificacao
                thisInstance.onVerificado.onVerificado(b);
            }
            super.onPostExecute(b);
        }

    }




}
