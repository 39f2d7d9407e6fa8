/*
 * Shows a grid of prefix buttons read from table AAZZ, starting with the prefix passed in. A tap
 * normally returns the button text to the caller under "letra". When MainMod.PesqProTresNiveis is
 * 1 and the table is "produtos", a tap on a result button instead opens frmPesquisa_OL_AAAZZZ with
 * that text as the new prefix. onActivityResult then passes that screen's choice back to this
 * activity's caller. GetBaseIntent, onCreate and LoadAaZz work as in frmPesquisa_OL_AAAZZZ, with
 * an extra "obrascli" value and square buttons.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmPesquisa_OL_AAZZ extends AppBaseActivity {

	/**
	 * mobrascli starts as "" and is replaced only when the extras contain "obrascli".
	 */
	private String mgrup, mfam, msubfam, mcodigo, mdescricao, mobrascli = "",
			mtabela, mcontribuinte;

	private boolean bigscr;
	Context ctx;
	TableLayout m_grelha;
	private String m_capTabela="";

	/**
	 * Uses the same extra keys as frmPesquisa_OL_AAAZZZ.GetBaseIntent, plus "obrascli".
	 */
	public static Intent GetBaseIntent(Context p_ctx, String p_tabela,
			String p_grup, String p_fam, String p_subfam, String p_codigo,
			String p_descricao, String p_contribuinte, String p_letra,
			String p_obrascli) {

		Intent it = new Intent(p_ctx, frmPesquisa_OL_AAZZ.class);
		Bundle b = new Bundle();

		/*
		 * ACTUALMENTE PERMITE A PESQUISA DE APENAS ALGUNS ICAMPOS p_letra -
		 * letra ou combinação de letras que os campos PESQUISADOS têem que ter
		 * no início de forma a verificar a pesquisa
		 */
		b.putString("grupo", p_grup);
		b.putString("familia", p_fam);
		b.putString("subfamilia", p_subfam);
		b.putString("codigo", p_codigo);
		b.putString("descricao", p_descricao);
		b.putString("contribuinte", p_contribuinte);
		b.putString("tabela", p_tabela);
		b.putString("letra", p_letra);
		b.putString("obrascli", p_obrascli);
		it.putExtras(b);

		return it;
	}

	/**
	 * Handles the return from the third-level screen: on RESULT_OK it copies only "letra" into a
	 * new result and finishes, so the caller receives the deeper choice directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MainMod.FRMPESQUISA_OL_AAAZZZ) {
			// Any other result code, such as a back press, leaves this grid open so the user can
			// pick again.
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();

				/*
				 * frmPesquisa_OL_AAAZZZ devolve a letra base selecionada pelo
				 * utilizador
				 */
				Bundle m_res = new Bundle();

				// If "letra" is absent, the caller still gets RESULT_OK, with an empty bundle.
				if (b.containsKey("letra"))
					m_res.putString("letra", b.getString("letra"));

				Intent result = new Intent();
				result.putExtras(m_res);

				/* Devolve o resultado para o findcaller */
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle p_SavedInstanceState) {
		super.onCreate(p_SavedInstanceState);
		
		registerBaseActivityReceiver();
		
		ctx = this;

		bigscr = Funcoes.IsBigDisplay(this);

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {

			if (extras.containsKey("grupo"))
				mgrup = extras.getString("grupo");

			if (extras.containsKey("familia"))
				mfam = extras.getString("familia");

			if (extras.containsKey("subfamilia"))
				msubfam = extras.getString("subfamilia");

			if (extras.containsKey("codigo"))
				mcodigo = extras.getString("codigo");

			if (extras.containsKey("descricao"))
				mdescricao = extras.getString("descricao");

			if (extras.containsKey("tabela"))
				mtabela = extras.getString("tabela");

			if (extras.containsKey("contribuinte"))
				mcontribuinte = extras.getString("contribuinte");

			if (extras.containsKey("obrascli"))
				mobrascli = extras.getString("obrascli");
		}

		// mtabela is also tested in the click handler to decide whether a third level applies.
		if (mtabela.toLowerCase().equals("clientes"))
			m_capTabela = "Clientes";
		else
			if (mtabela.toLowerCase().equals("fornece"))
				m_capTabela = "Fornecedores";
			else
				if (mtabela.toLowerCase().equals("produtos"))
					m_capTabela = "Produtos";
				else
					m_capTabela = mtabela;
								
		setTitle("Selecção de " + m_capTabela);
		
		LinearLayout m_linear = new LinearLayout(this);
		m_linear.setOrientation(LinearLayout.VERTICAL);

		addContentView(m_linear, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		ScrollView m_scroll = new ScrollView(ctx);
		m_scroll.setVerticalScrollBarEnabled(true);
		m_scroll.setHorizontalScrollBarEnabled(true);
		addContentView(m_scroll, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		HorizontalScrollView m_hscr = new HorizontalScrollView(ctx);
		m_scroll.addView(m_hscr, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		m_hscr.addView(m_grelha);

		/* pk do query */
		String letra = this.getIntent().getExtras().getString("letra");

		// Vertical padding of 30 above and below the grid.
		m_grelha.setPadding(0, 30, 0, 30);

		LoadAaZz(letra);
	}

	/**
	 * Same query and layout as frmPesquisa_OL_AAAZZZ.LoadAaZz, but it reads table AAZZ and the
	 * result buttons may open a deeper search.
	 */
	private void LoadAaZz(final String p_Letra) {

		m_grelha.removeAllViews();

		int l_totCols = 1;
		DB_Transf m_dbTr = null;
		Cursor m_cursor = null;

		try {

			m_dbTr = new DB_Transf(ctx, MainMod.DB_Online_Transf_Pesq);
			m_dbTr.open();

			String m_query = "select letra as letra1 from AAZZ  ";

			ArrayList<String> m_pars = new ArrayList<String>();

			m_query += "where letra like ? ";

			// For example, p_Letra "A" binds "A%", which lists every AAZZ entry beginning with A.
			m_pars.add(p_Letra + "%");

			m_query += "Order by Letra";

			m_cursor = m_dbTr.Database().rawQuery(m_query,
					Funcoes.ArrayList2Array(m_pars));

			if (m_cursor != null) {

				if (m_cursor.getCount() > 0) {
					int bt_W, bt_H;

					m_cursor.moveToFirst();

					String s_Letra1;

					// Square buttons here; the column count is computed from this width.
					bt_W = MainMod.BAZ_Width;
					bt_H = MainMod.BAZ_Width;

					l_totCols = Funcoes.getTotBotoesPorCol((Activity)ctx, bt_W);

					/* cria os botões */

					int colCount = 1;

					TableRow m_tr = new TableRow(ctx);
					m_grelha.addView(m_tr);

					Button bt = new Button(ctx);
					bt.setText(p_Letra);
					bt.setHeight(bt_H);
					bt.setWidth(bt_W);

					if (bigscr == true)
						bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);

					bt.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							Toast t = Toast
									.makeText(
											ctx,
											"Listar os "
													+ m_capTabela
													+ " cujo a descrição comece pelas letras correspondentes",
											Toast.LENGTH_LONG);
							t.show();

							// Returning true consumes the long press, so releasing does not
							// also run onClick and return the prefix.
							return (true);
						}
					});

					// The prefix button always returns directly and never opens the third level.
					bt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							String m_letra = ((Button) v).getText().toString();

							/* propaga a mensagem existente ao findcaller */
							Intent result = new Intent();

							Bundle m_bund = new Bundle();

							m_bund.putString("letra", m_letra);
							result.putExtras(m_bund);

							setResult(RESULT_OK, result);
							finish();
						}
					});

					m_tr.addView(bt);

					colCount++;

					do {

						// When the row already holds l_totCols buttons, a fresh TableRow is
						// started and colCount resets to 1.
						if (colCount > l_totCols) {
							// Para forçar mudar de linha
							m_tr = new TableRow(ctx);
							m_grelha.addView(m_tr);
							colCount = 1;
						}

						s_Letra1 = m_cursor.getString(m_cursor
								.getColumnIndex("letra1"));

						bt = new Button(ctx);
						bt.setText(s_Letra1);
						bt.setHeight(bt_H);
						bt.setWidth(bt_W);

						if (bigscr == true)
							bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);

						bt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String m_letra = ((Button) v).getText()
										.toString();

								// Both conditions must hold, for example the flag is 1 and mtabela
								// is "Produtos" (compared in lower case); otherwise the tapped
								// text is returned at once.
								if (MainMod.PesqProTresNiveis == 1
										&& mtabela.toLowerCase().equals(
												"produtos")) {

									// The stored filters are passed on unchanged and the tapped
									// text becomes the new prefix, so tapping "AB" opens the
									// AAAZZZ grid for entries starting with "AB".
									Intent itAAAZZZ = frmPesquisa_OL_AAAZZZ
											.GetBaseIntent(ctx, mtabela, mgrup,
													mfam, msubfam, mcodigo,
													mdescricao, mcontribuinte,
													m_letra);

									// The request code must match the check in onActivityResult,
									// or the deeper choice is never forwarded.
									startActivityForResult(itAAAZZZ,
											MainMod.FRMPESQUISA_OL_AAAZZZ);
								}

								else {
									/* propaga a mensagem existente ao findcaller */
									Intent result = new Intent();

									// Direct return: finish with the tapped text under "letra".
									Bundle m_bund = new Bundle();

									m_bund.putString("letra", m_letra);
									result.putExtras(m_bund);

									setResult(RESULT_OK, result);
									finish();
								}

							}
						});

						m_tr.addView(bt);

						colCount++;

					} while (m_cursor.moveToNext());

				}

				// The cursor is closed after the loop, and the database is closed after the
				// cursor.
				m_cursor.close();
			}

			m_dbTr.close();
		}

		catch (Exception ex) {

			// On failure, closes whatever was opened, plays the failure sound and shows the
			// filtered message, leaving the activity open.
			if (m_cursor != null && !m_cursor.isClosed())
				m_cursor.close();
			if (m_dbTr != null)
				m_dbTr.close();

			VibraSounds.Play_Fail(ctx);

			Alert dlginfo = new Alert(ctx);
			dlginfo.ShowInfoAlert("ERRO",
					MainMod.FiltraMsgExcep(ex.getMessage()), "OK").show();

			return;
		}
	}
}
