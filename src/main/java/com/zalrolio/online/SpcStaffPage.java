/*
 * The staff tablet's page, in its plainest working form: it shows the snapshot that
 * window.staffSetState hands in (the staff member, players and tickets), ban details and ticket
 * results, and sends the actions close, sync and apply (kind, target, value, extra, text) through
 * SpcStaffNative.emit.
 */
package com.zalrolio.online;

/**
 * Supplies the staff tablet as one HTML document whose script fills its players, tickets and info
 * areas from calls the app makes on window, and sends JSON actions through SpcStaffNative.emit.
 * apply() always sends kind and text as strings, and sends target, value and extra only when their
 * box is not empty, converted with Number. For example, target "12" is sent as 12, while "abc"
 * becomes NaN, which JSON.stringify writes as null. staffBack sends the same close action as the
 * Fechar button.
 */
final class SpcStaffPage {
    /**
     * Private constructor, so the class serves only the static html().
     */
    private SpcStaffPage() {}

    /**
     * Returns the same constant text on every call. staffSetState needs me, players and tickets in
     * the state, since rows maps each list directly.
     */
    static String html() {
        // Inside the text block, '\\n' reaches the script as the two characters \n, so each list
        // is joined into one line per entry in its pre box. staffReset clears only the three
        // output areas and leaves the typed action fields as they are.
        return """
            <!DOCTYPE html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{background:#1c1c22;color:#fff;font:14px sans-serif;margin:12px}
            button{background:#3a6df0;color:#fff;border:0;padding:8px 12px;margin:2px}
            input{width:90px;margin:2px}pre{white-space:pre-wrap}</style></head><body>
            <h3 id="me">Tablet staff</h3>
            <button onclick="send({action:'sync'})">Atualizar</button>
            <button onclick="send({action:'close'})">Fechar</button>
            <h4>Jogadores</h4><pre id="players"></pre>
            <h4>Tickets</h4><pre id="tickets"></pre>
            <h4>Ação</h4>
            <input id="kind" placeholder="tipo"><input id="target" placeholder="alvo">
            <input id="value" placeholder="valor"><input id="extra" placeholder="extra">
            <input id="text" placeholder="texto" style="width:200px">
            <button onclick="apply()">Aplicar</button>
            <pre id="info"></pre>
            <script>
            function send(o){SpcStaffNative.emit(JSON.stringify(o));}
            function el(i){return document.getElementById(i);}
            function apply(){var o={action:'apply',kind:el('kind').value,text:el('text').value};
              ['target','value','extra'].forEach(function(k){if(el(k).value!=='')o[k]=Number(el(k).value);});send(o);}
            function rows(list,f){return list.map(f).join('\\n');}
            window.staffSetState=function(s){
              el('me').textContent=s.me.name+' (nível '+s.me.level+')';
              el('players').textContent=rows(s.players,function(p){return p.id+'  '+p.name;});
              el('tickets').textContent=rows(s.tickets,function(t){return t.id+'  '+t.name+': '+t.text;});};
            window.staffBanInfo=function(r){el('info').textContent='Motivo: '+r.reason+'\\nIP: '+r.ip;};
            window.staffTicketResult=function(m){el('info').textContent=JSON.stringify(m);};
            window.staffReset=function(){['players','tickets','info'].forEach(function(i){el(i).textContent='';});};
            window.staffBack=function(){send({action:'close'});};
            </script></body></html>
            """;
    }
}
