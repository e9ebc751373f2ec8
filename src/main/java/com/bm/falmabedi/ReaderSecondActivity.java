/*
 * Shows a fixed Turkish privacy agreement, and the user must turn on a switch to accept it before
 * moving to the next step of the reader flow. The switch listener writes the shared `isuseraccept`
 * flag and the next-button listener reads it. When the flag is set, the next button opens
 * `ReaderThirdActivity`; otherwise it shows a non-cancelable error dialog through `showDialog`.
 * The back button finishes this screen. A `LocalizationActivityDelegate` is hooked into
 * `attachBaseContext`, `onCreate` and `onResume` so the localized strings used by the buttons and
 * dialogs come from the delegate's locale.
 */
package com.bm.falmabedi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

public class ReaderSecondActivity extends AppCompatActivity implements OnLocaleChangedListener {

    TextView privacyText;
    Button back, next;
    private Context mContext;
    Switch switch_controller;
    /**
     * Acceptance flag, written only by the switch listener and read only by the next button. It
     * starts as false, so the next step stays blocked until the switch is turned on. It is
     * initialized, so the auto-unboxing when it is read never meets null.
     */
    Boolean isuseraccept = false;

    /**
     * Created as a field initializer because `attachBaseContext` runs before `onCreate` and
     * already needs the delegate.
     */
    private LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the framework a base context wrapped by the delegate, so resources resolve in the
        // delegate's chosen locale.
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the foreground, so the delegate's locale handling runs each
        // time, not just on first creation.
        localizationDelegate.onResume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both delegate calls come before `super.onCreate`, so the delegate is set up before the
        // layout is inflated.
        localizationDelegate.addOnLocaleChangedListener(this);
        localizationDelegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_second);
        // The title is cleared before the toolbar becomes the action bar, so the toolbar shows no
        // text.
        setTitle("");

        // Kept so the anonymous listeners below can pass this activity to `showDialog` as the
        // dialog's context.
        mContext = this;

        privacyText = (TextView) findViewById(R.id.privacyText);

        back = (Button) findViewById(R.id.geri);
        next = (Button) findViewById(R.id.ileri);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBecomeCommenterActivity();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: if the switch is never touched, the flag is false and the dialog
                // appears. If it is turned on, it opens the next step. If it is turned on and then
                // off again, the flag is back to false and the dialog appears.
                if (isuseraccept) {
                    openReaderThirdActivity();
                } else {
                    // Null is passed because there is no earlier dialog to dismiss.
                    showDialog(null, mContext, getString(R.string.localization_error), getString(R.string.localization_acceptTerms));
                }
            }
        });

        switch_controller = (Switch) findViewById(R.id.switch1);
        // The flag follows the switch only through this listener, which copies `isChecked` on
        // every toggle.
        switch_controller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isuseraccept = true;
                } else {
                    isuseraccept = false;
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The agreement text is set directly in code rather than read from string resources, so it
        // stays the same whatever locale the delegate applies.
        privacyText.setText("Aşağıdaki \"Gizlilik Sözleşmesi\", Gizlimabet Fal Uygulamasının, kullanıcılarına sağladığı bilgi ve hizmetlerin sunumuna ilişkin hükümleri düzenlemektedir. İşbu sözleşmede Gizlimabet Fal Uygulaması \"uygulama\", bu uygulamaya her ne surette olursa olsun bilgi veren, kullanan, giriş yapanlar ve sair de \"kullanıcı\" olarak adlandırılacaktır. Uygulamaya giren ya da uygulamadaki formları dolduran her kullanıcı, \"Gizlilik Sözleşmesi\" ve \"Üyelik Sözleşmesi\"nde yer alan hükümleri okumuş ve kabul etmiş sayılacaktır. \n" +
                "\n" +
                "\n" +
                " ASTROLOJİK FAL GİZLİLİK SÖZLEŞMESİ \n" +
                "\n" +
                " Sitemizi ziyaret eden kullanıcılardan topladığı bilgileri her türlü analiz yapmak amacıyla kullanabilir. Gizlimabet Fal Uygulaması bu bilgileri iş ortakları ile paylaşabilir. Ancak e-posta ve diğer kişisel bilgiler, hiçbir iş ortağı, şirket, kurum ya da başka bir kuruluşla kullanıcının izni olmaksızın paylaşılmayacaktır. \n" +
                "\n" +
                " Uygulamada kayıtlı ve misafir kullanıcılarına ait e-posta, telefon numarası gibi iletişim bilgilerini uygulama içerisinde yayınlamaz, kullanıcı aksini belirtmediyse hiçbir iş ortağı, şirket, kurum ya da diğer kuruluşla paylaşmaz. \n" +
                "\n" +
                " Uygulamada, isteyerek vermediğiniz takdirde, hakkınızda kişiyi tanımlayan bilgiler toplanmayacaktır (örneğin isim, adres, telefon numarası, ya da e-posta adresi) (\"kişisel bilgi\"). Eğer siteye kişisel bilgilerinizi verirseniz, Gizlimabet Fal Uygulaması bu bilgileri, gelecekte, pazarlama, pazar araştırması, satış bilgilerinin takibi ve size ulaşmak gibi amaçlarla kullanmak üzere saklayacaktır. Sizden talep edilmeyen kişisel bilgileri bize verdiğiniz takdirde, bu bilgileri bu sitede belirtilen şekilde kullanmamızı onaylamış olmaktasınız. \n" +
                "\n" +
                " Gizlimabet Fal Uygulaması kişisel bilgilerinizi sadece aşağıda belirtilen yasal durumlarda ve yasal prosedürler çerçevesinde 3. şahıslara açar.  a-) Yasal mercilerden bu yönde yazılı bir talep oluşması halinde b-) Gizlimabet Fal Uygulamasının mülkiyet haklarını korumak ve savunmak amacıyla c-) Üyelik Sözleşmesinde kabul ettiğiniz kurallar çerçevesinde \n" +
                "\n" +
                " Gizlimabet Fal Uygulamasında kayıtlı kişisel bilgileriniz hiçbir şekilde satılmaz, kiralanmaz ya da başka bir kurum ya da kuruluş ile karşılıklı değiştirilmez. Bu \"Gizlilik Sözleşmesi\" metninde yer alan maddeler haricinde hiçbir şekilde üçüncü şahıslarla paylaşılmaz. Gizlimabet Fal Uygulaması bu sözleşmede taahhüt ettiği şartları yerine getirmek için mümkün olan tüm önlemleri alır. \n" +
                "\n" +
                " Gizlimabet Fal Uygulaması tarafından toplanan bilgiler genel kullanıma açık olmayan güvenli bir ortamda saklanır. Gizlimabet Fal Uygulaması, ortamdaki bilgileri korumak için her türlü endüstri standardını kullanmaktadır. Ancak buna rağmen güvenlik ile ilgili konularda bir garanti verememektedir. \n" +
                "\n" +
                " Kayıt sırasında girdiğiniz kişisel bilgilerinizi istediğiniz her zaman güncelleme ve değiştirme hakkınız bulunmaktadır. Gizlimabet Fal Uygulaması bu \"Gizlilik Sözleşmesi\" ve \"Üyelik Sözleşmesi\"ne uymadığınız takdirde üyeliğinizi silmeye ya da askıya almaya yetkilidir. \n" +
                "\n" +
                " İnternetin yapısı gereği bilgiler internet üzerinde yeterli güvenlik önlemleri olmaksızın dolaşabilir ve yetkili olmayan kişiler tarafından alınıp kullanılabilir. Bu kullanım ve kullanımdan doğacak zarar Gizlimabet Fal Uygulamasının sorumluluğunda değildir. \n" +
                "\n" +
                " Bazı durumlarda, şahsınıza özel olmayan bilgiler toplanabilir. Bu tip bilgilere örnek olarak kullandığınız telefonun modeli, işletim sisteminiz, sitemize linkle ya da ilanla ulaştığınız sitenin domain ismi verilebilir. \n" +
                "\n" +
                " Üyelerimizle olan iletişimlerinizle bildirim ve bilgilendirme e-postaları kullanılmaktadır. Bu mesajları almak istemiyorsanız, bildirimleri ve mail özelliğini kapatabilirsiniz.\n" +
                "\n" +
                " Gizlimabet Fal Uygulamasına başuran her kişinin fal bakımcısı olmasını taahhüt etmez. \n" +
                "\n" +
                "Falcıların bakmış olduğu bakımların beğenilmemesi halinde falcı faldan kazandığından vazgeçmiş sayılır.\n" +
                "\n" +
                "Gizlimabet Fal Uygulaması falcıları neden göstermeksizin bazı nedenlerden dolayı sisteme girişini engelleyebilir ve facıya bir açıklama yapmak zorunluluğunda değildir. \n" +
                "\n" +
                "  Bu Uygulama diğer web sitelerine link vermektedir. Gizlilik Sözleşmesi sadece bu uygulama içerisinde geçerlidir ve diğer web sitelerini kapsamamaktadır. Bu uygulamandan link ile gidilecek diğer web sitelerindeki kullanım ile ilgili o sitelere ait Gizlilik Sözleşmesi ve Üyelik Sözleşmesi geçerlidir. Bu uygulamandan linkle gittiğiniz diğer web sitelerinde o sitelere ait Gizlilik Sözleşmesi ve Üyelik Sözleşmesi metinlerini bularak okumanız önerilir.\n" +
                "\n" +
                " Gizlimabet Fal Uygulaması bu metin içindeki her türlü bilgiyi değiştirme hakkını saklı tutar. Bu siteyi kullanarak bu \"Gizlilik Sözleşmesi\"nde yapılacak her türlü düzenleme ve değişiklik kullanıcı tarafından kabul edilmiş sayılır.");
 }


    public void openBecomeCommenterActivity(){

        // Closes this step, which brings back the previous one.
        finish();
    }

    /**
     * The intent carries no extras. This activity stays on the back stack, so returning from the
     * third step shows it again with the switch and flag unchanged.
     */
    public void openReaderThirdActivity(){

        Intent intent = new Intent(this, ReaderThirdActivity.class);
        startActivity(intent);
    }

    /**
     * Dismisses `pDialog` if one is given, then builds a dialog that can only be closed with its
     * single localized button, because both outside taps and back-press cancellation are disabled.
     * Any exception while building or showing it is only logged, and no dialog appears.
     */
    public void showDialog(MaterialDialog pDialog, Context mContext, String dialogTitle, String dialogContent) {

        if (pDialog != null) {
            pDialog.dismiss();
        }



        try {
            new MaterialDialog.Builder(mContext)
                    .title(dialogTitle)
                    .content(dialogContent)
                    .positiveText(getString(R.string.localization_done))
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();

        } catch (Exception e) {
            Log.d("there is error", e.toString());

        }
    }
    /**
     * Both locale callbacks are empty, so a locale change triggers no extra work on this screen.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }
}
